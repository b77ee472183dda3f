/*
 * Records one named action for a user by storing the user, the action text and a query manager,
 * then passing both values to doLogUserAction when execute is called. The manager's Boolean result
 * and exceptions are returned unchanged.
 */
package esac.archive.nxsa.sl.web.service.cmd.user;

import esac.archive.absi.interfaces.common.model.exceptions.RemoteServiceException;
import esac.archive.absi.interfaces.common.model.exceptions.UnknownUserException;
import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.interfaces.sl.requestmanager.cmd.IRequestManagerCommand;
import esac.archive.nxsa.ifsd.model.actions.IQueryManagerNxsa;

import java.rmi.RemoteException;

/**
 * Encapsulate the command Log UserAction Command
 * 
 */

public class LogUserActionCommand implements IRequestManagerCommand {
	protected IQueryManagerNxsa queryManager;
    private UserTO userTO;
    private String userAction;

	public LogUserActionCommand(
            IQueryManagerNxsa queryManager
            , UserTO userTO
            , String userAction
            ) {
		this.queryManager = queryManager;
        this.userTO = userTO;
        this.userAction = userAction;
	}

	/**
	 * Neither argument is checked, so null values reach doLogUserAction as given.
	 */
	public Boolean execute() throws UnknownUserException, RemoteServiceException, RemoteException {
		return queryManager.doLogUserAction(userTO, userAction); 
	}

}
