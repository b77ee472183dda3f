/*
 * Wraps a query for the usernames granted access to one observation. The constructor rejects a
 * null admin user or observation ID before storing them. execute hands both to the query manager
 * from Utils and returns its list as received.
 */
package esac.archive.nxsa.sl.web.service.cmd.xat;

import esac.archive.absi.interfaces.common.model.exceptions.RemoteServiceException;
import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.interfaces.sl.requestmanager.cmd.IRequestManagerCommand;
import esac.archive.nxsa.common.model.exceptions.UserIsNotXatAdminException;
import esac.archive.nxsa.sl.web.util.Utils;

import java.rmi.RemoteException;
import java.util.List;

/**
 * It allows to query the access granted to the specified observation.
 */
public class XatQueryObservationAccessByObsIdCommand implements IRequestManagerCommand {

	private UserTO xatAdminUserTO;
	protected String observationId;
	
	public XatQueryObservationAccessByObsIdCommand(UserTO xatAdminUserTO, String observationId) {
		
		if (xatAdminUserTO == null)
			throw new IllegalArgumentException("xatAdminUserTO cannot be null!!!");
		this.xatAdminUserTO = xatAdminUserTO;
		
		if (observationId == null)
			throw new IllegalArgumentException("observationId is null!!!");
		// Both fields are set only after their null checks pass, so execute never sends a null
		// admin user or observation ID.
		this.observationId = observationId;
	}


	@Override
	public List<String> execute() throws UserIsNotXatAdminException, RemoteServiceException, RemoteException {
		// The admin user is sent with the query, and a UserIsNotXatAdminException may reach the
		// caller.
		return Utils.getQueryManager().doXatQueryObservationAccessByObsId(xatAdminUserTO, observationId);
	}
	
}
