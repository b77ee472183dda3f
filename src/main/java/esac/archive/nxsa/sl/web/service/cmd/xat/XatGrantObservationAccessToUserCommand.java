/*
 * Wraps a request to grant one user access to one observation as a command object. The constructor
 * checks and stores the admin user, the observation ID, the username and the email. execute passes
 * them unchanged to the query manager from Utils and returns its Boolean result.
 */
package esac.archive.nxsa.sl.web.service.cmd.xat;

import esac.archive.absi.interfaces.common.model.exceptions.RemoteServiceException;
import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.interfaces.sl.requestmanager.cmd.IRequestManagerCommand;
import esac.archive.nxsa.common.model.exceptions.UserIsNotXatAdminException;
import esac.archive.nxsa.sl.web.util.Utils;

import java.rmi.RemoteException;

/**
 * It allows to grant access to the user to the specified observation.
 */
public class XatGrantObservationAccessToUserCommand implements IRequestManagerCommand {

	private UserTO xatAdminUserTO;
	protected String observationId;
	protected String username;
	protected String email;
	
	public XatGrantObservationAccessToUserCommand(UserTO xatAdminUserTO, String observationId, String username, String email) {

		if (xatAdminUserTO == null)
			throw new IllegalArgumentException("xatAdminUserTO cannot be null!!!");
		this.xatAdminUserTO = xatAdminUserTO;
		
		if (observationId == null)
			throw new IllegalArgumentException("observationId is null!!!");
		this.observationId = observationId;
		
		if (username == null)
			throw new IllegalArgumentException("username is null!!!");
		this.username = username;
		
		// Email is the only argument not checked, so it may be null and is forwarded as given.
		this.email = email;
	}

	@Override
	public Boolean execute() throws UserIsNotXatAdminException, RemoteServiceException, RemoteException {
		// A new query manager lookup is made on each call, and its exceptions reach the caller
		// unchanged.
		return Utils.getQueryManager().doXatGrantObservationAccessToUser(xatAdminUserTO, observationId, username, email);
	}
	
}
