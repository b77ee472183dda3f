package esac.archive.nxsa.ifsd.model.actions;

import esac.archive.absi.interfaces.common.model.exceptions.RemoteServiceException;
import esac.archive.absi.interfaces.common.model.exceptions.UnknownUserException;
import esac.archive.absi.interfaces.common.transferobjects.controls.AccessLogTO;
import esac.archive.absi.interfaces.common.transferobjects.controls.QueryLogTO;
import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.interfaces.ifcs.remoting.IQueryManager;
import esac.archive.nxsa.common.model.exceptions.UserAlreadyExistsException;
import esac.archive.nxsa.common.model.exceptions.UserIsNotXatAdminException;
import esac.archive.nxsa.common.model.transferobjects.ObservationTO;
import esac.archive.nxsa.common.model.transferobjects.UserExtendedTO;

import java.rmi.RemoteException;
import java.util.List;

/**
 * The NXSA query manager (Spring bean "queryManagerService"): the queries of the archive plus the
 * users, their grants and the logs
 */
public interface IQueryManagerNxsa extends IQueryManager {

	/** Checks the username and password; returns the user or throws UnknownUserException */
	UserTO doLogin(UserTO userTO) throws UnknownUserException, RemoteServiceException, RemoteException;

	/** Records the logout of the user */
	Boolean doLogout(UserTO userTO) throws UnknownUserException, RemoteServiceException, RemoteException;

	/** Records an action of the user */
	Boolean doLogUserAction(UserTO userTO, String action) throws UnknownUserException, RemoteServiceException, RemoteException;

	/** True when the user was granted the (proprietary) observation or owns its proposal */
	Boolean checkUserHasAccessToObservation(String observationId, UserTO userTO)
			throws UnknownUserException, RemoteServiceException, RemoteException;

	/** True when the user is a XAT administrator */
	Boolean checkUserIsXatAdmin(UserTO userTO) throws UnknownUserException, RemoteServiceException, RemoteException;

	/** Creates the account; throws UserAlreadyExistsException when the username is taken */
	Boolean doRegisterNewUser(UserTO userTO)
			throws UserAlreadyExistsException, UnknownUserException, RemoteServiceException, RemoteException;

	/** Saves the profile fields of the user */
	Boolean doUpdateUserDetails(UserTO userTO) throws UnknownUserException, RemoteServiceException, RemoteException;

	/** The full record of the user, or null when unknown */
	UserExtendedTO doQueryUserByUsername(String username) throws UnknownUserException, RemoteServiceException, RemoteException;

	/** Stores the (already encrypted) password of the user; false when not updated */
	Boolean doUpdateUserPassword(String username, String password)
			throws UnknownUserException, RemoteServiceException, RemoteException;

	/** Grants the user access to a proprietary observation */
	Boolean doXatGrantObservationAccessToUser(UserTO xatAdminUserTO, String observationId, String username, String email)
			throws UserIsNotXatAdminException, RemoteServiceException, RemoteException;

	/** Revokes the access of the user to the observation */
	Boolean doXatRevokeObservationAccessToUser(UserTO xatAdminUserTO, String observationId, String username)
			throws UserIsNotXatAdminException, RemoteServiceException, RemoteException;

	/** The usernames granted access to the observation, never null */
	List<String> doXatQueryObservationAccessByObsId(UserTO xatAdminUserTO, String observationId)
			throws UserIsNotXatAdminException, RemoteServiceException, RemoteException;

	/** The users matching the non-empty fields of the filter, exactly or partially */
	List<UserExtendedTO> doXatQueryUserListByFilter(UserExtendedTO filter, Boolean exactMatch)
			throws UserIsNotXatAdminException, RemoteServiceException, RemoteException;

	/** Sets the proprietary end dates of the observations */
	Boolean doXatUpdateObservationPropEndDates(UserTO xatAdminUserTO, List<ObservationTO> observationTOList)
			throws UserIsNotXatAdminException, RemoteServiceException, RemoteException;

	/** An administrator edits the profile of another user */
	Boolean doXatUpdateUserDetails(UserTO xatAdminUserTO, UserTO userTO)
			throws UserIsNotXatAdminException, UnknownUserException, RemoteServiceException, RemoteException;

	/** Links the proposal to the user; false when not done */
	Boolean doXatGrantProposalToUser(UserTO xatAdminUserTO, String amsId, String username, String email)
			throws UserIsNotXatAdminException, RemoteServiceException, RemoteException;

	/** Stores an access log entry */
	Boolean doInsertAccessLog(AccessLogTO accessLogTO) throws RemoteServiceException, RemoteException;

	/** Stores a query log entry */
	Boolean doInsertQueryLog(QueryLogTO queryLogTO) throws RemoteServiceException, RemoteException;
}
