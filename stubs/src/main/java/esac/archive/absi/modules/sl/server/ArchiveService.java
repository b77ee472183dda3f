/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.modules.sl.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import esac.archive.absi.interfaces.common.entitymodel.Attribute;
import esac.archive.absi.interfaces.common.entitymodel.IEntity;
import esac.archive.absi.interfaces.common.model.exceptions.AuthorizationException;
import esac.archive.absi.interfaces.common.model.exceptions.QuotaExceededException;
import esac.archive.absi.interfaces.common.model.exceptions.RemoteServiceException;
import esac.archive.absi.interfaces.common.model.exceptions.RuntimeArchiveNestedException;
import esac.archive.absi.interfaces.common.resultbean.IResultBean;
import esac.archive.absi.interfaces.common.resultbean.IResultBeanItem;
import esac.archive.absi.interfaces.common.transferobjects.controls.AccessLogTO;
import esac.archive.absi.interfaces.common.transferobjects.controls.QueryLogTO;
import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.interfaces.ifcs.remoting.IArchiveService;
import esac.archive.absi.interfaces.ifcs.remoting.IDataDistribution;
import esac.archive.absi.interfaces.ifcs.remoting.IQueryManager;
import esac.archive.absi.interfaces.sl.requestmanager.cmd.IRequestManagerCommand;
import esac.archive.absi.modules.common.querybean.AttributeItem;
import esac.archive.absi.modules.common.querybean.Inclusion;
import esac.archive.absi.modules.common.querybean.LiteralItem;
import esac.archive.absi.modules.common.querybean.QueryBean;
import esac.archive.absi.modules.common.querybean.SelectionItem;
import esac.archive.absi.modules.common.querybean.exceptions.InvalidLiteralItemException;
import esac.archive.absi.modules.common.resultbean.ResultBean;
import esac.archive.absi.modules.common.retrievalbean.RetrievalBean;
import esac.archive.absi.modules.common.retrievalresultbean.RetrievalResultbean;
import esac.archive.absi.modules.sl.requestmanager.RequestManager;
import esac.archive.absi.modules.sl.server.cmd.ICommandFactory;

/**
 * The archive service: runs queries on the query manager and retrievals on the data distribution,
 * and hands query and access logs to hooks that a project overrides.
 */
public abstract class ArchiveService implements IArchiveService {

	private static Logger logger = Logger.getLogger(ArchiveService.class);

	protected abstract ICommandFactory getCmdFactory();

	protected abstract IDataDistribution getDataDistribution() throws RemoteServiceException;

	public abstract IQueryManager getQueryManager() throws RemoteServiceException;

	/** Stores a query log entry; nothing in the base. */
	public void doInsertQueryLog(QueryLogTO queryLog) throws RemoteServiceException {
	}

	/** Stores an access log entry; nothing in the base. */
	public void doInsertAccessLog(AccessLogTO accessLog) throws RemoteServiceException {
	}

	/** Logs the query, then runs it. */
	public IResultBean doExecuteQuery(QueryBean queryBean, UserTO user) throws RemoteServiceException, AuthorizationException {
		logQuery(queryBean, user);
		return getQueryManager().doExecuteQuery(queryBean, user);
	}

	private void logQuery(QueryBean queryBean, UserTO user) throws RemoteServiceException {
		doInsertQueryLog(new QueryLogTO(user == null ? null : user.getUserName(), new Date(), queryBean.toString(),
				user == null ? null : user.getOrigin()));
	}

	/**
	 * First the distinct primary attribute values of the entity that match the bean's filter, then
	 * the bean's selection for those values, with the bean's order and pagination. The bean is logged once.
	 */
	@SuppressWarnings("unchecked")
	public IResultBean doExecuteTwoStepsQuery(QueryBean queryBean, IEntity entity, UserTO user)
			throws RemoteServiceException, AuthorizationException {
		Attribute primary = entity.getPrimaryAttribute();
		QueryBean keysQuery = new QueryBean();
		List<SelectionItem> keySelection = new ArrayList<SelectionItem>();
		keySelection.add(new AttributeItem(primary));
		keysQuery.setSelectionItems(keySelection);
		keysQuery.setDistinct(true);
		keysQuery.setSearchFilter(queryBean.getSearchFilter());
		logQuery(queryBean, user);
		IResultBean keys = getQueryManager().doExecuteQuery(keysQuery, user);

		Set<Object> values = new LinkedHashSet<Object>();
		for (IResultBeanItem item : keys.getResultBeanItems()) {
			values.add(((Map<Object, Object>) item.getAttributes()).get(primary));
		}
		logger.info("[doExecuteTwoStepsQuery] " + values.size() + " distinct " + primary);
		if (values.isEmpty()) {
			return new ResultBean();
		}
		List<LiteralItem> literals = new ArrayList<LiteralItem>();
		try {
			for (Object value : values) {
				literals.add(new LiteralItem(value, primary.getLiteralType()));
			}
		} catch (InvalidLiteralItemException e) {
			throw new RuntimeArchiveNestedException(e);
		}
		QueryBean rowsQuery = new QueryBean();
		rowsQuery.setSelectionItems(queryBean.getSelectionItems());
		rowsQuery.setDistinct(queryBean.isDistinct());
		rowsQuery.setSearchFilter(new Inclusion(new AttributeItem(primary), literals));
		rowsQuery.setOrderByList(queryBean.getOrderByList());
		rowsQuery.setPaginationQB(queryBean.getPaginationQB());
		return getQueryManager().doExecuteQuery(rowsQuery, user);
	}

	public RetrievalResultbean doRetrieveData(RetrievalBean retrievalBean, UserTO user)
			throws RemoteServiceException, QuotaExceededException, AuthorizationException {
		RetrievalResultbean result = getDataDistribution().doRetrieveData(retrievalBean, user);
		logAccess(retrievalBean, user, result, "DATA_RETRIEVAL");
		return result;
	}

	public RetrievalResultbean doRetrievePostcards(RetrievalBean retrievalBean, UserTO user)
			throws RemoteServiceException, QuotaExceededException, AuthorizationException {
		RetrievalResultbean result = getDataDistribution().doRetrievePostcards(retrievalBean, user);
		logAccess(retrievalBean, user, result, "POSTCARD_RETRIEVAL");
		return result;
	}

	private void logAccess(RetrievalBean retrievalBean, UserTO user, RetrievalResultbean result, String action)
			throws RemoteServiceException {
		doInsertAccessLog(new AccessLogTO(user == null ? retrievalBean.getUserName() : user.getUserName(), new Date(),
				result == null ? retrievalBean.getReqID() : result.getReqID(), user == null ? null : user.getOrigin(),
				action, String.valueOf(retrievalBean.getRetrievalElements())));
	}

	public Integer doDeleteRetrieval(RetrievalResultbean retrievalResultbean) throws RemoteServiceException {
		return getDataDistribution().doDeleteRetrieval(retrievalResultbean);
	}

	/**
	 * Runs the factory's shopping-basket command, which sets the request id on the bean, and
	 * returns that id. The factory declares the command getter with its own types, so it is found
	 * by name and arity.
	 */
	public String doShoppingBasketCheckOut(RetrievalBean retrievalBean, UserTO user)
			throws RemoteServiceException, QuotaExceededException, AuthorizationException {
		ICommandFactory factory = getCmdFactory();
		IDataDistribution dataDistribution = getDataDistribution();
		IQueryManager queryManager = getQueryManager();
		try {
			Method getter = null;
			for (Method method : factory.getClass().getMethods()) {
				if (method.getName().equals("getShoppingBasketRetrievalCmd") && method.getParameterTypes().length == 4) {
					getter = method;
				}
			}
			if (getter == null) {
				throw new NoSuchMethodException(factory.getClass().getName() + ".getShoppingBasketRetrievalCmd");
			}
			IRequestManagerCommand command = (IRequestManagerCommand) getter.invoke(factory, dataDistribution,
					queryManager, retrievalBean, user);
			new RequestManager(command).process();
		} catch (InvocationTargetException e) {
			throw new RuntimeArchiveNestedException(e.getCause());
		} catch (RemoteServiceException | QuotaExceededException | AuthorizationException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeArchiveNestedException(e);
		}
		logger.info("[doShoppingBasketCheckOut] request " + retrievalBean.getReqID());
		return String.valueOf(retrievalBean.getReqID());
	}
}
