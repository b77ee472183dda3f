/*
 * Wraps a request to remove one user's access to one observation as a command object. The
 * constructor rejects a null admin user, observation ID or username and stores them. execute
 * forwards the three values to the query manager from Utils and returns its Boolean result.
 */
package esac.archive.nxsa.sl.web.service.cmd.xat;

import esac.archive.absi.interfaces.common.model.exceptions.RemoteServiceException;
import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.interfaces.sl.requestmanager.cmd.IRequestManagerCommand;
import esac.archive.nxsa.common.model.exceptions.UserIsNotXatAdminException;
import esac.archive.nxsa.sl.web.util.Utils;

import java.rmi.RemoteException;

/**
 * It allows to revoke access to the user to the specified observation.
 */
public class XatRevokeObservationAccessToUserCommand implements IRequestManagerCommand {

	private UserTO xatAdminUserTO;
	protected String observationId;
	protected String username;
	
	/**
	 * No email is taken here, unlike the grant command, so only the username identifies who loses
	 * access.
	 */
	public XatRevokeObservationAccessToUserCommand(UserTO xatAdminUserTO, String observationId, String username) {

		if (xatAdminUserTO == null)
			throw new IllegalArgumentException("xatAdminUserTO cannot be null!!!");
		this.xatAdminUserTO = xatAdminUserTO;
		
		if (observationId == null)
			throw new IllegalArgumentException("observationId is null!!!");
		this.observationId = observationId;
		
		if (username == null)
			throw new IllegalArgumentException("username is null!!!");
		this.username = username;
	}

	@Override
	public Boolean execute() throws UserIsNotXatAdminException, RemoteServiceException, RemoteException {
		// Any failure from the query manager, including a UserIsNotXatAdminException, reaches the
		// caller as thrown.
		return Utils.getQueryManager().doXatRevokeObservationAccessToUser(xatAdminUserTO, observationId, username);
	}
	
}
