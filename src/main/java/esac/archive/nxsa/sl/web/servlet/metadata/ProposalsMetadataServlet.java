package esac.archive.nxsa.sl.web.servlet.metadata;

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

/**<p>
 * ProposalsMetadataServlet contains the logic to provide the functionality of the
 * proposals metadata service.
 * </p>
 */
public class ProposalsMetadataServlet extends AbstractMetadataServlet {

	private static final long serialVersionUID = -1437200811740311806L;

	private static Logger logger = Logger.getLogger(ProposalsMetadataServlet.class);

	/**
	 * Inits the Servlet. It is called when the Servlet is loaded in memory.
	 *
	 * @throws ServletException
	 */
	@Override
	public void init() throws ServletException {
		super.init();
	}

	/**
	 * Performs the main logic of the service.
	 *
	 * @throws ServletException
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		logger.info("Into ProposalsMetadataServlet.doGet()");

		super.doGet(request, response);
	}

	/**
	 * Creates the QueryBean used to retrieve the proposals of the given observations.
	 *
	 * @param originalAdqlQuery - The original ADQL Query as sent by the user
	 * @param selectionItemList - The original selection items in the request
	 * @param searchFilter      - The search conditions of the original request
	 * @param orderByList       - The orderBy elements sent in the original request
	 * @param groupByList       - The groupBy elements sent in the original request
	 * @param originalPaginationQB       - The original PaginationQB element sent in the original request
	 * @param resourceClass     - The resource class of the service
	 * @param obsOidSet         - The obsOids obtained from previous step, used to restrict the search.
	 * @param extraFields 		- The set of extra fields sent in the original request.
	 * @return the QueryBean to be executed by the metadata service
	 * @throws Exception
	 */
	@Override
	public QueryBean createEntitySpecificQueryBean(String originalAdqlQuery,
			List<SelectionItem> selectionItemList,
			Condition searchFilter,
			List<OrderBy> orderByList,
			List<ScalarItem> groupByList,
			PaginationQB originalPaginationQB,
			String resourceClass,
			Set<Integer> obsOidSet,
			Hashtable<String, String[]> extraFields)
	throws Exception {

		QueryBean proposalsQueryBean = new QueryBean();


		proposalsQueryBean.setSelectionItems(selectionItemList);
		proposalsQueryBean.setOrderByList(orderByList);
		// The original pagination needs to be applied here. Otherwise,
		// it will not be possible to paginate a query for Proposals
		proposalsQueryBean.setPaginationQB(originalPaginationQB);

		// Ensure each record is returned only once
		proposalsQueryBean.setDistinct(true);

		proposalsQueryBean.setSearchFilter(super.getObsOidsInclusionCondition(obsOidSet));

		return proposalsQueryBean;

	}
}
