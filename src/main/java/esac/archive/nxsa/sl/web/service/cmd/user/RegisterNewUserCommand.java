/*
 * Registers a new account by holding a user record and a query manager. Both are validated as
 * non-null up front, and execute calls doRegisterNewUser, returning its Boolean result.
 */
package esac.archive.nxsa.sl.web.service.cmd.user;

import esac.archive.absi.interfaces.common.model.exceptions.RemoteServiceException;
import esac.archive.absi.interfaces.common.model.exceptions.UnknownUserException;
import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.interfaces.sl.requestmanager.cmd.IRequestManagerCommand;
import esac.archive.nxsa.common.model.exceptions.UserAlreadyExistsException;
import esac.archive.nxsa.ifsd.model.actions.IQueryManagerNxsa;

import java.rmi.RemoteException;

/**
 * Encapsulate the command Register New User Command
 * 
 */

public class RegisterNewUserCommand implements IRequestManagerCommand {
    protected IQueryManagerNxsa queryManagerService;
    
    protected UserTO userTO;
     
    /**
     * Rejecting nulls here makes a bad command fail when it is built rather than later, when the
     * request manager runs it.
     */
    public RegisterNewUserCommand(
    		IQueryManagerNxsa queryManagerService
            , UserTO userTO) {
        // Validate parameters:
        if (queryManagerService == null) {
            throw new IllegalArgumentException("queryManagerService is null!!!");
        }
        if (userTO == null) {
            throw new IllegalArgumentException("userTO is null!!!");
        }

        // Assign parameter values to members:
        this.queryManagerService = queryManagerService;
        this.userTO = userTO;
     }

    /**
     * UserAlreadyExistsException is declared alongside the shared exceptions so that a duplicate
     * registration raised by the manager reaches the caller as its own type.
     */
    public Boolean execute() throws UnknownUserException, RemoteServiceException, RemoteException, UserAlreadyExistsException {
        return queryManagerService.doRegisterNewUser(userTO);
    }

}
