/*
 * Builds each NXSA command by passing its arguments straight to the matching command constructor,
 * without checking them and without keeping any state between calls. Callers get the command as an
 * IRequestManagerCommand and run it later through execute, and the commands from the inherited
 * CommandFactory remain available alongside these. Two methods map differently from their names:
 * target resolution always uses the SIMBAD_NED resolver, and the password update reuses the
 * details-update command.
 */
package esac.archive.nxsa.sl.web.service.cmd;

import esac.archive.absi.interfaces.common.transferobjects.controls.AccessLogTO;
import esac.archive.absi.interfaces.common.transferobjects.controls.QueryLogTO;
import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.interfaces.sl.requestmanager.cmd.IRequestManagerCommand;
import esac.archive.absi.modules.common.querybean.QueryBean;
import esac.archive.absi.modules.common.retrievalbean.RetrievalBean;
import esac.archive.absi.modules.sl.server.cmd.CommandFactory;
import esac.archive.absi.modules.sl.targetresolver.TargetResolver;
import esac.archive.nxsa.ifsd.model.actions.IDataDistributionNxsa;
import esac.archive.nxsa.ifsd.model.actions.IQueryManagerNxsa;
import esac.archive.nxsa.sl.web.service.cmd.controls.InsertAccessLogCommand;
import esac.archive.nxsa.sl.web.service.cmd.controls.InsertQueryLogCommand;
import esac.archive.nxsa.sl.web.service.cmd.user.CheckUserHasAccessToObservationCommand;
import esac.archive.nxsa.sl.web.service.cmd.user.CheckUserIsXatAdminCommand;
import esac.archive.nxsa.sl.web.service.cmd.user.ForgottenPasswordCommand;
import esac.archive.nxsa.sl.web.service.cmd.user.LoginCommand;
import esac.archive.nxsa.sl.web.service.cmd.user.RegisterNewUserCommand;
import esac.archive.nxsa.sl.web.service.cmd.user.UpdateUserDetailsCommand;

public class NxsaCommandFactory extends CommandFactory implements
		INxsaCommandFactory {

	/**
	 * A new command object is created on every call, so no command instance is shared between
	 * requests.
	 */
	@Override
	public IRequestManagerCommand getInsertAccessLogCmd(
			IQueryManagerNxsa queryManager, AccessLogTO accessLog) {
		return new InsertAccessLogCommand(queryManager, accessLog);
	}

	@Override
	public IRequestManagerCommand getInsertQueryLogCmd(
			IQueryManagerNxsa queryManager, QueryLogTO queryLog) {
		return new InsertQueryLogCommand(queryManager, queryLog);
	}

	@Override
	public IRequestManagerCommand getLoginCmd(IQueryManagerNxsa queryManager,
			UserTO user) {
		return new LoginCommand(queryManager,user);
	}

	/**
	 * targetName is passed through, while service is dropped and the resolver type is fixed at
	 * SIMBAD_NED, so every caller gets the same resolver whatever service it names.
	 */
	@Override
	public IRequestManagerCommand getResolveTargetCmd(String targetName, String service) {
		return new ResolveTargetCommand(targetName, TargetResolver.ResolverType.SIMBAD_NED);
	}

	/**
	 * The arguments reach the constructor in the same order; the command asks queryManager for a
	 * request number before it calls dataDistribution.
	 */
	@Override
	public IRequestManagerCommand getShoppingBasketRetrievalCmd(
			IDataDistributionNxsa dataDistribution,
			IQueryManagerNxsa queryManager, RetrievalBean retrievalBean, UserTO userTO) {
		return new ShoppingBasketRetrievalCommand(dataDistribution, queryManager, retrievalBean, userTO);
	}

	/**
	 * The returned command runs query and then one follow-up query per row of its result.
	 */
	@Override
	public IRequestManagerCommand getSourcesPlusThumbnailsCommand(IQueryManagerNxsa queryManager,
			QueryBean query, UserTO userTO) {
		return new GetSourcesPlusTumbnailsCommand(queryManager, query, userTO);
	}

	@Override
	public IRequestManagerCommand getCheckUserHasAccessToObservationCommand(
			IQueryManagerNxsa queryManager, String observationId, UserTO userTO) {
		return new CheckUserHasAccessToObservationCommand(queryManager,observationId, userTO);
	}

	@Override
	public IRequestManagerCommand getCheckUserIsXatAdminCommand(IQueryManagerNxsa queryManager, UserTO user) {
		return new CheckUserIsXatAdminCommand(queryManager, user);
	}

	@Override
	public IRequestManagerCommand getUpdateUserDetailsCommand(
			IQueryManagerNxsa queryManager, UserTO userTO) {
		return new UpdateUserDetailsCommand(queryManager, userTO);
	}

	/**
	 * Returns an UpdateUserDetailsCommand built from the same two arguments as
	 * getUpdateUserDetailsCommand, so both methods give commands of one type.
	 */
	@Override
	public IRequestManagerCommand getUpdateUserPasswordCommand(
			IQueryManagerNxsa queryManager, UserTO userTO) {
		return new UpdateUserDetailsCommand(queryManager, userTO);
	}

	/**
	 * Like target resolution, this command is built without a query manager and receives only the
	 * user name.
	 */
	@Override
	public IRequestManagerCommand getForgottenPasswordCommand(String username) {
		return new ForgottenPasswordCommand(username);
	}

	@Override
	public IRequestManagerCommand getRegisterNewUserCommand(
			IQueryManagerNxsa queryManager, UserTO userTO) {
		return new RegisterNewUserCommand(queryManager, userTO);
	}

}
