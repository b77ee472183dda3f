/*
 * Runs a metadata query built from the request and writes its result in the requested return type.
 * The request is turned into a DataContainer, and a query bean is built from its parameters.
 * createEntitySpecificQueryBean then copies only the selection, filter, ordering, grouping and
 * pagination into a new bean, leaving out any observation restriction. Each pass of the loop
 * executes the query, shows that page through the project's metadata display, and moves the
 * pagination forward. Streamed formats keep looping until no records are pending. Any failure is
 * passed to the metadata error display instead of escaping the servlet.
 */
package esac.archive.nxsa.sl.web.servlet.metadata;

import esac.archive.absi.interfaces.common.resultbean.IResultBean;
import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.modules.cl.aio.bean.DataContainer;
import esac.archive.absi.modules.cl.aio.util.EnvironmentDefs;
import esac.archive.absi.modules.cl.aio.util.Translator;
import esac.archive.absi.modules.cl.aio.view.MetadataErrorDisplay;
import esac.archive.absi.modules.common.querybean.Condition;
import esac.archive.absi.modules.common.querybean.OrderBy;
import esac.archive.absi.modules.common.querybean.PaginationQB;
import esac.archive.absi.modules.common.querybean.QueryBean;
import esac.archive.absi.modules.common.querybean.ScalarItem;
import esac.archive.absi.modules.common.querybean.SelectionItem;

import java.io.IOException;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * A plain metadata query: the request's query (ADQL, or fields, where and order-by parameters) runs as
 * it was asked, with no observation step, and its result is written in the return type, every page of
 * a streamed format into one document. SaveAsServlet re-runs a query through it.
 */
public class GenericMetadataServlet extends AbstractMetadataServlet {

	private static final long serialVersionUID = 2915337218449710592L;

	private static Logger logger = Logger.getLogger(GenericMetadataServlet.class);

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		logger.info("Into GenericMetadataServlet.doGet()");
		// The caller's details go with every query execution, so results follow that user's
		// access.
		UserTO userTO = super.getUserDetails(request);
		// Declared outside the try so the error display can answer in the requested format; it
		// stays null if reading the request fails.
		String returnType = null;
		try {
			DataContainer dataContainerInput = Translator.getMetadataQuery(request);
			returnType = dataContainerInput.getReturnType();
			boolean isStreamedFormat = EnvironmentDefs.getStreamedFormats().contains(returnType);
			QueryBean requestQueryBean = createQueryBeanFromDataContainerParams(dataContainerInput);
			// The override below ignores the ADQL text, resource class, OID set and extra fields
			// passed here, and it does not copy the distinct flag, so that flag is set on the next
			// line.
			QueryBean queryBean = createEntitySpecificQueryBean(dataContainerInput.getAdqlQuery(),
					requestQueryBean.getSelectionItems(), requestQueryBean.getSearchFilter(),
					requestQueryBean.getOrderByList(), requestQueryBean.getGroupByList(),
					dataContainerInput.getPaginationQB(), dataContainerInput.getResourceClass(), null,
					dataContainerInput.getExtraFields());
			queryBean.setDistinct(requestQueryBean.isDistinct());
			logger.info("Metadata queryBean:" + queryBean);
			boolean recordsPending = true;
			// The first pass always runs; later passes happen only for a streamed format while
			// areRecordsPending reports more records. A non-streamed format therefore runs exactly
			// once, even when more pages exist.
			for (boolean firstCycle = true; firstCycle || (isStreamedFormat && recordsPending); firstCycle = false) {
				IResultBean resultBean = projectClassesFactory.getServer().doExecuteQuery(queryBean, userTO);
				projectClassesFactory.getMetadataDisplay(request, response, createDataContainerOuputObject(
						dataContainerInput.getResourceClass(), returnType, isStreamedFormat, resultBean)).show();
				recordsPending = areRecordsPending(resultBean.getPaginationRB());
				// Advanced after every pass so the next execution fetches the following page;
				// after the final pass the new value goes unused.
				queryBean.setPaginationQB(getNextPagination(queryBean.getPaginationQB()));
			}
		} catch (Throwable invokingThrowable) {
			// Uses the cause when there is one, so the display shows the underlying failure rather
			// than the exception that wrapped it.
			Exception invokingException = new Exception(
					invokingThrowable.getCause() != null ? invokingThrowable.getCause() : invokingThrowable);
			((MetadataErrorDisplay) projectClassesFactory.getMetadataErrorDisplay(request, response, invokingException,
					returnType)).show();
			logger.error("Error during query", invokingThrowable);
		}
	}

	/** The query as it was asked: no observation OIDs restrict it. */
	@Override
	protected QueryBean createEntitySpecificQueryBean(String originalAdqlQuery, List<SelectionItem> selectionItemList,
			Condition searchFilter, List<OrderBy> orderByList, List<ScalarItem> groupByList,
			PaginationQB originalPaginationQB, String resourceClass, Set<Integer> obsOidSet,
			Hashtable<String, String[]> extraFields) {
		// A fresh bean, so the distinct flag and any other setting of the request bean are left at
		// their defaults unless the caller sets them.
		QueryBean queryBean = new QueryBean();
		queryBean.setSelectionItems(selectionItemList);
		queryBean.setSearchFilter(searchFilter);
		queryBean.setOrderByList(orderByList);
		queryBean.setGroupByList(groupByList);
		queryBean.setPaginationQB(originalPaginationQB);
		return queryBean;
	}
}
