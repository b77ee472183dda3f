/*
 * Holds a query-log record and a query manager until execute runs, which passes the record to
 * doInsertQueryLog and returns that call's result unchanged; the constructor checks nothing, so a
 * null manager fails only at execute time.
 */
package esac.archive.nxsa.sl.web.service.cmd.controls;

import esac.archive.absi.interfaces.common.model.exceptions.RemoteServiceException;
import esac.archive.absi.interfaces.common.transferobjects.controls.QueryLogTO;
import esac.archive.absi.interfaces.sl.requestmanager.cmd.IRequestManagerCommand;
import esac.archive.nxsa.ifsd.model.actions.IQueryManagerNxsa;

import java.rmi.RemoteException;

/**
 * Encapsulate the command InsertQueryLogCommand
 * 
 */

public class InsertQueryLogCommand implements IRequestManagerCommand {
	protected IQueryManagerNxsa	queryManager;
	protected QueryLogTO	queryLog;

	public InsertQueryLogCommand(IQueryManagerNxsa queryManager, QueryLogTO queryLog) {
		this.queryManager = queryManager;
		this.queryLog = queryLog;
	}

	public Object execute() throws RemoteException, RemoteServiceException {
		return queryManager.doInsertQueryLog(queryLog);
	}

}
