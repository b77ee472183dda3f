/*
 * Defers an access check until execute runs. The constructor stores an observation id, a user and
 * the query manager. Execute then asks the manager whether that user may access that observation
 * and returns its Boolean answer.
 */
package esac.archive.nxsa.sl.web.service.cmd.user;

import esac.archive.absi.interfaces.common.model.exceptions.RemoteServiceException;
import esac.archive.absi.interfaces.common.model.exceptions.UnknownUserException;
import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.interfaces.sl.requestmanager.cmd.IRequestManagerCommand;
import esac.archive.nxsa.ifsd.model.actions.IQueryManagerNxsa;

import java.rmi.RemoteException;

public class CheckUserHasAccessToObservationCommand implements IRequestManagerCommand {
	
    protected IQueryManagerNxsa queryManager;
    protected String observationId;
    protected UserTO userTO;

    public CheckUserHasAccessToObservationCommand(
    		IQueryManagerNxsa queryManager
    		, String observationId
            , UserTO userTO) {
        this.queryManager = queryManager;
        this.observationId = observationId;
        this.userTO = userTO;
    }

    /**
     * No argument is validated here, so null values reach checkUserHasAccessToObservation as
     * given, and anything that call throws passes through unchanged.
     */
    public Boolean execute() throws UnknownUserException, RemoteServiceException, RemoteException {
        return queryManager.checkUserHasAccessToObservation(observationId, userTO);
    }

}
