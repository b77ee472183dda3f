/*
 * Wraps one access-log record and a query manager in a request-manager command, so the insert runs
 * only when execute is called; execute hands the stored record to doInsertAccessLog and returns
 * that call's result, with its remote exceptions passed straight to the caller.
 */
package esac.archive.nxsa.sl.web.service.cmd.controls;

import esac.archive.absi.interfaces.common.model.exceptions.RemoteServiceException;
import esac.archive.absi.interfaces.common.transferobjects.controls.AccessLogTO;
import esac.archive.absi.interfaces.sl.requestmanager.cmd.IRequestManagerCommand;
import esac.archive.nxsa.ifsd.model.actions.IQueryManagerNxsa;

import java.rmi.RemoteException;

/**
 * Encapsulate the command InsertAccessLogCommand
 * 
 */

public class InsertAccessLogCommand implements IRequestManagerCommand {
	protected IQueryManagerNxsa	queryManager;
	protected AccessLogTO	accessLog;

	public InsertAccessLogCommand(IQueryManagerNxsa queryManager, AccessLogTO accessLog) {
		this.queryManager = queryManager;
		this.accessLog = accessLog;
	}

	public Object execute() throws RemoteException, RemoteServiceException {
		return queryManager.doInsertAccessLog(accessLog);
	}

}
