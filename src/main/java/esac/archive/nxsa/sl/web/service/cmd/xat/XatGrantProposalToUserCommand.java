/*
 * Wraps a request to grant a user the proposal identified by amsId as a command object. The
 * constructor rejects a null admin user, amsId or username and stores them with the email. execute
 * forwards all four values to the query manager from Utils and returns its Boolean result.
 */
package esac.archive.nxsa.sl.web.service.cmd.xat;

import esac.archive.absi.interfaces.common.model.exceptions.RemoteServiceException;
import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.interfaces.sl.requestmanager.cmd.IRequestManagerCommand;
import esac.archive.nxsa.common.model.exceptions.UserIsNotXatAdminException;
import esac.archive.nxsa.sl.web.util.Utils;

import java.rmi.RemoteException;

public class XatGrantProposalToUserCommand implements IRequestManagerCommand {

	private UserTO xatAdminUserTO;
	protected String amsId;
	protected String username;
	protected String email;
	
	public XatGrantProposalToUserCommand(UserTO xatAdminUserTO, String amsId, String username, String email) {

		if (xatAdminUserTO == null)
			throw new IllegalArgumentException("xatAdminUserTO cannot be null!!!");
		this.xatAdminUserTO = xatAdminUserTO;
		
		if (amsId == null)
			throw new IllegalArgumentException("amsId is null!!!");
		this.amsId = amsId;
		
		if (username == null)
			throw new IllegalArgumentException("username is null!!!");
		this.username = username;
		
		// Email is not checked and may be null when passed on to the query manager.
		this.email = email;
	}

	@Override
	public Boolean execute() throws UserIsNotXatAdminException, RemoteServiceException, RemoteException {
		return Utils.getQueryManager().doXatGrantProposalToUser(xatAdminUserTO, amsId, username, email);
	}
	
}
