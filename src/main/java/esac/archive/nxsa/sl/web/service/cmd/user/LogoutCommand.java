/*
 * Holds a user and a query manager until execute, which calls doLogout for that user and returns
 * the manager's Boolean answer. Neither field is checked for null.
 */
package esac.archive.nxsa.sl.web.service.cmd.user;

import esac.archive.absi.interfaces.common.model.exceptions.RemoteServiceException;
import esac.archive.absi.interfaces.common.model.exceptions.UnknownUserException;
import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.interfaces.sl.requestmanager.cmd.IRequestManagerCommand;
import esac.archive.nxsa.ifsd.model.actions.IQueryManagerNxsa;

import java.rmi.RemoteException;

/**
 * Encapsulate the command Logout Command
 * 
 */

public class LogoutCommand implements IRequestManagerCommand {
	protected IQueryManagerNxsa queryManager;
    private UserTO userTO;

	public LogoutCommand(IQueryManagerNxsa queryManager, UserTO userTO) {
		this.queryManager = queryManager;
        this.userTO = userTO;
	}

	public Boolean execute() throws UnknownUserException, RemoteServiceException, RemoteException {
		return queryManager.doLogout(userTO); 
	}

}
