/*
 * Declares the factory methods that build each command of this service, adding NXSA-specific ones
 * to the inherited ICommandFactory set. NxsaCommandFactory implements it, and every method hands
 * back an IRequestManagerCommand that the caller later runs with execute.
 */
package esac.archive.nxsa.sl.web.service.cmd;

import esac.archive.absi.interfaces.common.transferobjects.controls.AccessLogTO;
import esac.archive.absi.interfaces.common.transferobjects.controls.QueryLogTO;
import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.interfaces.sl.requestmanager.cmd.IRequestManagerCommand;
import esac.archive.absi.modules.common.querybean.QueryBean;
import esac.archive.absi.modules.common.retrievalbean.RetrievalBean;
import esac.archive.absi.modules.sl.server.cmd.ICommandFactory;
import esac.archive.nxsa.ifsd.model.actions.IDataDistributionNxsa;
import esac.archive.nxsa.ifsd.model.actions.IQueryManagerNxsa;

public interface INxsaCommandFactory extends ICommandFactory {

	public IRequestManagerCommand getLoginCmd(IQueryManagerNxsa queryManager, UserTO user);

	public IRequestManagerCommand getInsertAccessLogCmd(IQueryManagerNxsa queryManager,AccessLogTO accessLog);

	public IRequestManagerCommand getInsertQueryLogCmd(IQueryManagerNxsa queryManager, QueryLogTO queryLog);

	/**
	 * In NxsaCommandFactory the service argument is not used: the command always resolves
	 * targetName with the SIMBAD_NED resolver type.
	 */
	public IRequestManagerCommand getResolveTargetCmd(String targetName, String service);

	/**
	 * The built command runs query and then one further query per result row, and returns the
	 * first result.
	 */
	public IRequestManagerCommand getSourcesPlusThumbnailsCommand(IQueryManagerNxsa queryManager, QueryBean query, UserTO userTO);

	public IRequestManagerCommand getShoppingBasketRetrievalCmd(IDataDistributionNxsa dataDistribution,
			IQueryManagerNxsa queryManager, RetrievalBean retrievalBean, UserTO userTO);

	public IRequestManagerCommand getCheckUserHasAccessToObservationCommand(IQueryManagerNxsa queryManager,
			String observationId, UserTO userTO);

	public IRequestManagerCommand getCheckUserIsXatAdminCommand(IQueryManagerNxsa queryManager, UserTO user);

	public IRequestManagerCommand getUpdateUserDetailsCommand(IQueryManagerNxsa queryManager,
			UserTO userTO);

	/**
	 * NxsaCommandFactory answers this with an UpdateUserDetailsCommand, the same type that
	 * getUpdateUserDetailsCommand builds.
	 */
	public IRequestManagerCommand getUpdateUserPasswordCommand(IQueryManagerNxsa queryManager,
			UserTO userTO);

	/**
	 * Takes only a user name and no query manager.
	 */
	public IRequestManagerCommand getForgottenPasswordCommand(String username);

	public IRequestManagerCommand getRegisterNewUserCommand(IQueryManagerNxsa queryManager,
			UserTO userTO);

}
