/*
 * Wraps an update of a user's details as a command object. Both the admin user and the target user
 * are required to be non-null before either is stored. execute passes the pair to the query
 * manager from Utils and returns its Boolean result.
 */
package esac.archive.nxsa.sl.web.service.cmd.xat;

import esac.archive.absi.interfaces.common.model.exceptions.RemoteServiceException;
import esac.archive.absi.interfaces.common.model.exceptions.UnknownUserException;
import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.interfaces.sl.requestmanager.cmd.IRequestManagerCommand;
import esac.archive.nxsa.common.model.exceptions.UserIsNotXatAdminException;
import esac.archive.nxsa.sl.web.util.Utils;

import java.rmi.RemoteException;

/**
 * Allows to update the details of the user.
 */
public class XatUpdateUserDetailsCommand implements IRequestManagerCommand {

	protected UserTO xatAdminUserTO;
	protected UserTO userTO;

	public XatUpdateUserDetailsCommand(UserTO xatAdminUserTO, UserTO userTO) {
		
		if (xatAdminUserTO == null)
			throw new IllegalArgumentException("userTO is null!!!");
		
		// Both checks run before any assignment, so a failed construction leaves no partly set
		// object.
		if (userTO == null)
			throw new IllegalArgumentException("userTO is null!!!");

		this.xatAdminUserTO  = xatAdminUserTO;
		this.userTO  = userTO;
	}

		
	@Override
	public Boolean execute() throws UnknownUserException, RemoteServiceException, RemoteException, UserIsNotXatAdminException {
		return Utils.getQueryManager().doXatUpdateUserDetails(xatAdminUserTO, userTO);
	}

}
