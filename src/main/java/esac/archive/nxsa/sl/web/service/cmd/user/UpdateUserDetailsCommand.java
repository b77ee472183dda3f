/*
 * Carries a user record whose details are to be saved, along with the query manager that saves
 * them. The constructor refuses null for either argument. Execute passes the record to
 * doUpdateUserDetails and returns that Boolean result.
 */
package esac.archive.nxsa.sl.web.service.cmd.user;

import esac.archive.absi.interfaces.common.model.exceptions.RemoteServiceException;
import esac.archive.absi.interfaces.common.model.exceptions.UnknownUserException;
import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.interfaces.sl.requestmanager.cmd.IRequestManagerCommand;
import esac.archive.nxsa.ifsd.model.actions.IQueryManagerNxsa;

import java.rmi.RemoteException;

/**
 * Encapsulate the command Update User Details Command
 * 
 */

public class UpdateUserDetailsCommand implements IRequestManagerCommand {
    protected IQueryManagerNxsa queryManagerService;
    protected UserTO userTO;

    public UpdateUserDetailsCommand(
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
     * The whole UserTO is forwarded as given; which of its fields get written is decided by the
     * manager, not here.
     */
    public Boolean execute() throws UnknownUserException, RemoteServiceException, RemoteException {
        return queryManagerService.doUpdateUserDetails(userTO);
    }

}
