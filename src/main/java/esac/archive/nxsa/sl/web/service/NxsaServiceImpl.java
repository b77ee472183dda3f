/*
 * Extends ArchiveService with user operations, query and access logging, and logging wrappers
 * around inherited query and retrieval calls. Most user operations build a command from the
 * command factory around the query manager, run it through a RequestManager and cast its result,
 * mapping failures to RemoteServiceException, UnknownUserException or
 * RuntimeArchiveNestedException. The query manager, data distribution service, command factory and
 * Spring application context live in static fields, created on first use and shared by every
 * instance. Log inserts swallow their own failures, so a query still runs after its log entry
 * fails.
 */
package esac.archive.nxsa.sl.web.service;

import esac.archive.absi.interfaces.common.entitymodel.IEntity;
import esac.archive.absi.interfaces.common.model.exceptions.AuthorizationException;
import esac.archive.absi.interfaces.common.model.exceptions.QuotaExceededException;
import esac.archive.absi.interfaces.common.model.exceptions.RemoteServiceException;
import esac.archive.absi.interfaces.common.model.exceptions.RuntimeArchiveNestedException;
import esac.archive.absi.interfaces.common.model.exceptions.UnknownUserException;
import esac.archive.absi.interfaces.common.resultbean.IPaginationRB;
import esac.archive.absi.interfaces.common.resultbean.IResultBean;
import esac.archive.absi.interfaces.common.resultbean.IResultBeanItem;
import esac.archive.absi.interfaces.common.transferobjects.controls.AccessLogTO;
import esac.archive.absi.interfaces.common.transferobjects.controls.QueryLogTO;
import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.interfaces.sl.requestmanager.IRequestManager;
import esac.archive.absi.modules.common.querybean.QueryBean;
import esac.archive.absi.modules.common.resultbean.ScalarTO;
import esac.archive.absi.modules.common.retrievalbean.RetrievalBean;
import esac.archive.absi.modules.common.retrievalresultbean.RetrievalResultbean;
import esac.archive.absi.modules.sl.requestmanager.RequestManager;
import esac.archive.absi.modules.sl.server.ArchiveService;
import esac.archive.nxsa.common.model.exceptions.UserAlreadyExistsException;
import esac.archive.nxsa.ifsd.model.actions.IDataDistributionNxsa;
import esac.archive.nxsa.ifsd.model.actions.IQueryManagerNxsa;
import esac.archive.nxsa.sl.web.service.cmd.INxsaCommandFactory;
import esac.archive.nxsa.sl.web.service.cmd.NxsaCommandFactory;
import esac.archive.nxsa.sl.web.service.cmd.user.RegisterNewUserCommand;

import java.rmi.ConnectException;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class NxsaServiceImpl extends ArchiveService {

	private static Logger logger = Logger.getLogger(NxsaServiceImpl.class);

	/**
	 * Loaded by setAppContext from services-config.xml on the classpath and reused for every bean
	 * lookup.
	 */
	private static ApplicationContext appContext;

	private static IQueryManagerNxsa queryManagerService = null;

	private static IDataDistributionNxsa dataDistributionService = null;
	
	private static INxsaCommandFactory commandFactory = null;

	/**
	 * The UserTO comes from the login command's result by cast; RemoteException becomes
	 * RemoteServiceException, the two declared exceptions pass through unchanged, and anything
	 * else is wrapped in the unchecked RuntimeArchiveNestedException. The command-based methods
	 * below use the same mapping.
	 */
	public UserTO doLogin(UserTO user) throws UnknownUserException, RemoteServiceException{		
		logger.info("[doLogin] about to perform doLogin");
		try{
			IRequestManager invoker = new RequestManager(getCmdFactory().getLoginCmd(this.getQueryManager(), user));
			UserTO userTOreturned = (UserTO) invoker.process();
			logger.info("[doLogin] userTOreturned = " + userTOreturned);
			return userTOreturned;
		} catch (RemoteException e) {
			throw new RemoteServiceException(e);
		} catch (RemoteServiceException e) {
			throw e;
		}	catch (UnknownUserException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeArchiveNestedException(e);
		}
	}

	/**
	 * Writes the query log before running the query; since doInsertQueryLog only logs its own
	 * failures, a failed insert does not stop the query. The call below dispatches to this class's
	 * two-argument override, which adds its own log lines before calling the superclass.
	 */
	public IResultBean doExecuteQuery(QueryBean query, UserTO user, QueryLogTO queryLog)  throws RemoteServiceException, AuthorizationException {
		this.doInsertQueryLog(queryLog);
		logger.info("[doExecuteQuery] Calling ABSI ArchiveService.doExecuteQuery...");
		IResultBean resultBean = this.doExecuteQuery(query, user);
		logger.info("[doExecuteQuery] Returned from call to ABSI ArchiveService.doExecuteQuery: " + resultBean);
		return resultBean;
	}
	
	/**
	 * Only adds log lines around the inherited retrieval.
	 */
	@Override
	public RetrievalResultbean doRetrievePostcards(RetrievalBean retrievalBean, UserTO user) throws RemoteServiceException, QuotaExceededException, AuthorizationException {
		logger.info("Into doRetrievePostcards()");
		RetrievalResultbean retrievalResultbean = super.doRetrievePostcards(retrievalBean, user);
		logger.info("End of doRetrievePostcards()");
		return retrievalResultbean;
	}
	
	/**
	 * Returns the inherited checkout's request id unchanged, after logging it.
	 */
	@Override
	public String doShoppingBasketCheckOut(RetrievalBean retrievalBean, UserTO userTO) throws RemoteServiceException, QuotaExceededException, AuthorizationException, RuntimeArchiveNestedException {
		logger.info("Into NxsaServiceImple.doShoppingBasketCheckOut()");
		String requestId = super.doShoppingBasketCheckOut(retrievalBean, userTO);
		logger.info("Return from super.doShoppingBasketCheckOut(retrievalBean, userTO) = " + requestId);
		return requestId;
	}
	
	/**
	 * Answers whether userTO may access observationId by running the factory's access-check
	 * command against the query manager and casting its result.
	 */
	public Boolean doCheckUserHasAccessToObservation(String observationId, UserTO userTO) throws UnknownUserException, RemoteServiceException{
		logger.info("Into [doCheckUserHasAccessToObservation]");
		try{
			IRequestManager invoker = new RequestManager(getCmdFactory().getCheckUserHasAccessToObservationCommand(this.getQueryManager(), observationId, userTO));
			Boolean userHasAccessToObervation = (Boolean) invoker.process();
			logger.info("[doCheckUserHasAccessToObservation] userHasAccessToObervation = " + userHasAccessToObervation);
			return userHasAccessToObervation;
		} catch (RemoteException e) {
			throw new RemoteServiceException(e);
		} catch (RemoteServiceException e) {
			throw e;
		}	catch (UnknownUserException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeArchiveNestedException(e);
		}
	}

	/**
	 * Returns the Boolean produced by the factory's CheckUserIsXatAdmin command for userTO.
	 */
	public Boolean doCheckUserIsXatAdmin(UserTO userTO) throws UnknownUserException, RemoteServiceException{
		logger.info("Into [doCheckIfUserIsXatAdmin]");
		try{
			IRequestManager invoker = new RequestManager(getCmdFactory().getCheckUserIsXatAdminCommand(this.getQueryManager(), userTO));
			Boolean userIsXatAdmin = (Boolean) invoker.process();
			logger.info("[doCheckIfUserIsXatAdmin] userIsXatAdmin = " + userIsXatAdmin);
			return userIsXatAdmin;
		} catch (RemoteException e) {
			throw new RemoteServiceException(e);
		} catch (RemoteServiceException e) {
			throw e;
		} catch (UnknownUserException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeArchiveNestedException(e);
		}
	}
	
	/**
	 * Sends userTO as it stands, so callers must merge any new details into it first; the Boolean
	 * is the command's outcome.
	 */
	public Boolean doUpdateUserDetails(UserTO userTO) throws UnknownUserException, RemoteServiceException{
		logger.info("Into [doUpdateUserDetails]");
		try{
			IRequestManager invoker = new RequestManager(getCmdFactory().getUpdateUserDetailsCommand(this.getQueryManager(), userTO));
			Boolean userDetailsUpdatedSuccessfully = (Boolean) invoker.process();
			logger.info("[doUpdateUserDetails] userDetailsUpdatedSuccessfully = " + userDetailsUpdatedSuccessfully);
			return userDetailsUpdatedSuccessfully;
		} catch (RemoteException e) {
			throw new RemoteServiceException(e);
		} catch (RemoteServiceException e) {
			throw e;
		} catch (UnknownUserException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeArchiveNestedException(e);
		}
	}	
	
	/**
	 * Runs the factory's password-update command for userTO and returns its Boolean outcome.
	 */
	public Boolean doUpdateUserPassword(String userDetailsXml, UserTO userTO) throws UnknownUserException, RemoteServiceException{
		logger.info("Into [doUpdateUserDetails]");
		try{
			IRequestManager invoker = new RequestManager(getCmdFactory().getUpdateUserPasswordCommand(this.getQueryManager(), userTO));
			Boolean userPasswordUpdatedSuccessfully = (Boolean) invoker.process();
			logger.info("[doUpdateUserDetails] userPasswordUpdatedSuccessfully = " + userPasswordUpdatedSuccessfully);
			return userPasswordUpdatedSuccessfully;
		} catch (UnknownUserException e) {
			throw e;
		} catch (RemoteException e) {
			throw new RemoteServiceException(e);
		} catch (RemoteServiceException e) {
			throw e;
		}	catch (Exception e) {
			throw new RuntimeArchiveNestedException(e);
		}
	}
	
	/**
	 * Unlike the methods above, builds RegisterNewUserCommand directly and calls its execute
	 * instead of going through the factory and a RequestManager. UserAlreadyExistsException and
	 * UnknownUserException pass through, RemoteException becomes RemoteServiceException, and with
	 * no general catch, unchecked exceptions from the command propagate unwrapped.
	 */
	public Boolean doRegisterNewUser(UserTO userTO) throws UnknownUserException, RemoteServiceException, UserAlreadyExistsException{
		logger.info("Into [doRegisterNewUser]");
		try {
			RegisterNewUserCommand registerNewUserCommand = new RegisterNewUserCommand(this.getQueryManager(), userTO);
			logger.info("About to execute call to QM...");
			Boolean userRegisteredSuccessfully = registerNewUserCommand.execute();
			logger.info("[doRegisterNewUser] userRegisteredSuccessfully = " + userRegisteredSuccessfully);
			return userRegisteredSuccessfully;
		} catch (UserAlreadyExistsException e) {
			throw e;
		} catch (UnknownUserException e) {
			throw e;
		} catch (RemoteException e) {
			throw new RemoteServiceException(e);
		} catch (RemoteServiceException e) {
			throw e;
		}	
	}

	public void doInsertAccessLog(AccessLogTO accessLog) throws RemoteServiceException {
		logger.info("[doInsertAccessLog] about to perform doInsertAccessLog: " + accessLog.toString());
		// getQueryManager is called outside the try, so a RemoteServiceException from creating the
		// query manager still reaches the caller; only failures of the insert itself are logged
		// and swallowed.
		IRequestManager invoker = new RequestManager(getCmdFactory().getInsertAccessLogCmd(this.getQueryManager(), accessLog));
		try {
			invoker.process();
		} catch (RemoteException e) {
			logger.info("[doInsertAccessLog] RemoteException ", e);
		} catch (Exception e) {
			logger.info("[doInsertAccessLog] Exception ", e);
		}

	}

	public void doInsertQueryLog(QueryLogTO queryLog) throws RemoteServiceException {
		logger.info("[doInsertQueryLog] about to perform doInsertQueryLog"+queryLog.toString());
		// As in doInsertAccessLog, only the insert's own failures are swallowed, here logged at
		// error level.
		IRequestManager invoker = new RequestManager(getCmdFactory().getInsertQueryLogCmd(this.getQueryManager(),queryLog));
		try {
			invoker.process();
		} catch (RemoteException e) {
			logger.error("[doInsertQueryLog] RemoteException",e);
		} catch (Exception e) {
			logger.error("[doInsertQueryLog] Exception",e);
		}

	}

	@Override
	public Integer doDeleteRetrieval(RetrievalResultbean arg0) throws RemoteServiceException {
		return super.doDeleteRetrieval(arg0);
	}

	@Override
	public IResultBean doExecuteQuery(QueryBean queryBean, UserTO userTO) throws RemoteServiceException, AuthorizationException {
		logger.info("[doExecuteQuery(queryBean, userTO)]");
		IResultBean resultBean = super.doExecuteQuery(queryBean, userTO);
		logger.info("End of [doExecuteQuery(queryBean, userTO)]");
		return resultBean;
	}

	@Override
	public IResultBean doExecuteTwoStepsQuery(QueryBean arg0, IEntity arg1,	UserTO arg2) throws RemoteServiceException, AuthorizationException {
		return super.doExecuteTwoStepsQuery(arg0, arg1, arg2);
	}

	@Override
	public RetrievalResultbean doRetrieveData(RetrievalBean retrievalBean, UserTO userTO) throws RemoteServiceException, QuotaExceededException, AuthorizationException {
		logger.info("[doRetrieveData(retrievalBean, userTO)]");
		return super.doRetrieveData(retrievalBean, userTO);
	}

	@Override
	protected INxsaCommandFactory getCmdFactory() {
		if (commandFactory == null) {
			commandFactory = new NxsaCommandFactory();
		}
		return commandFactory;
	}

	@Override
	protected IDataDistributionNxsa getDataDistribution()	throws RemoteServiceException {
		if (dataDistributionService == null) {
			try {
				this.setAppContext();
				dataDistributionService = (IDataDistributionNxsa) appContext.getBean("dataDistributionService");
			} catch (BeansException e) {
				if (e.getCause() instanceof ConnectException) {
					logger.error("[dataDistributionService] ConnectException: ", e);
					throw new RemoteServiceException(e);
				} else { // Some other exception that should be thrown
					// anyway corresponding to the spring document creation.
					throw e;
				}
			}
		}
		return dataDistributionService;
	}

	@Override
	public IQueryManagerNxsa getQueryManager() throws RemoteServiceException {
		if (queryManagerService == null) {
			try {
				this.setAppContext();
				queryManagerService = (IQueryManagerNxsa) appContext.getBean("queryManagerService");
			} catch (BeansException e) {
				if (e.getCause() instanceof ConnectException) {
					logger.error("[getQueryManagerService] ConnectException: ", e);
					throw new RemoteServiceException(e);
				} else { // Some other exception that should be thrown anyway
					throw e;
				}
			}
		}
		return queryManagerService;
	}

	/**
	 * Synchronized on the class so concurrent first calls build only one
	 * ClassPathXmlApplicationContext; later calls return at once because appContext is already
	 * set.
	 */
	private static synchronized void setAppContext() {
		if (appContext == null) {
			logger.debug("Application Context does not exist. Creating new app context.");
			String appContextLocation = null;
			if ( appContextLocation == null) {
				appContextLocation = "classpath:services-config.xml";
			}
			logger.debug("Application Context file location is: "	+ appContextLocation);

			appContext = new ClassPathXmlApplicationContext(appContextLocation);			
			logger.debug("App context created");
		}
	}

	@SuppressWarnings(value = "unused")
	private final void printResultBean(IResultBean inputResultBean) {
		logger.info("ResultBean [" + inputResultBean + "]");
		if (inputResultBean != null) {
			logger.info("Number of Results [" + inputResultBean.size()	+ "]");
			List<IResultBeanItem> resultBeanItems = inputResultBean.getResultBeanItems();
			int numberOfRows = 0;
			for (IResultBeanItem resultBeanItem: resultBeanItems) {
				logger.info("ResultBeanItem #[" + numberOfRows + "] ->");
				List children = resultBeanItem.getChildren();
				ScalarTO result;
				for (Object child: children) {
					result = (ScalarTO) child;
					logger.info("Child: [" + result.getValue()	+ "]->[" + result.getType() + "]");
				}
				Map attributes = resultBeanItem.getAttributes();
				Set keySet = attributes.keySet();
				if (keySet != null) {
					for (Object key: keySet) {
						logger.info("Attribute: [" + key + "]->["
								+ attributes.get(key) + "]");
					}
				}
				numberOfRows++;
			}
			IPaginationRB paginationRB = inputResultBean.getPaginationRB();
			logger.info("PaginationRB: ");
			logger.info("Page [" + paginationRB.getPage() + "]");
			logger.info("Page Size [" + paginationRB.getPageSize() + "]");
			logger.info("CountItems [" + paginationRB.getCountItems() + "]");
		}
	}

}
