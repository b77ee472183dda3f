/*
 * Wraps a user search as a command object. The constructor stores a non-null filter object and a
 * non-null exactMatch flag, and execute passes both to the query manager from Utils and returns
 * its list of matching users.
 */
package esac.archive.nxsa.sl.web.service.cmd.xat;

import esac.archive.absi.interfaces.common.model.exceptions.RemoteServiceException;
import esac.archive.absi.interfaces.sl.requestmanager.cmd.IRequestManagerCommand;
import esac.archive.nxsa.common.model.exceptions.UserIsNotXatAdminException;
import esac.archive.nxsa.common.model.transferobjects.UserExtendedTO;
import esac.archive.nxsa.sl.web.util.Utils;

import java.rmi.RemoteException;
import java.util.List;

/**
 * It allows to query the users matching the given filter.
 * The exactMatch parameter tells whether the filter values must match exactly.
 */
public class XatQueryUserListByUserParamsCommand implements IRequestManagerCommand {

	/**
	 * Unlike the other commands in this package, no admin user is carried, so the query manager
	 * call receives only the filter and the flag.
	 */
	protected UserExtendedTO userExtendedTOFilter;
	protected Boolean exactMatch;

	public XatQueryUserListByUserParamsCommand(UserExtendedTO userExtendedTOFilter, Boolean exactMatch) {

		if (userExtendedTOFilter == null)
			throw new IllegalArgumentException("userTOFilter is null!!!");

		this.userExtendedTOFilter = userExtendedTOFilter;
		
		// A Boolean object rather than a primitive is taken, so null has to be rejected explicitly
		// here.
		if (exactMatch == null)
			throw new IllegalArgumentException("exactMatch is null!!!");

		this.exactMatch  = exactMatch;
	}

	@Override
	public List<UserExtendedTO> execute() throws UserIsNotXatAdminException, RemoteServiceException, RemoteException {

		return Utils.getQueryManager().doXatQueryUserListByFilter(userExtendedTOFilter, exactMatch);

	}
}
