package esac.archive.nxsa.sl.web.servlet.metadata;

import esac.archive.absi.interfaces.common.entitymodel.Attribute;
import esac.archive.absi.interfaces.common.entitymodel.LiteralType;
import esac.archive.absi.interfaces.common.resultbean.IResultBean;
import esac.archive.absi.interfaces.common.resultbean.IResultBeanItem;
import esac.archive.absi.modules.common.querybean.AttributeItem;
import esac.archive.absi.modules.common.querybean.Condition;
import esac.archive.absi.modules.common.querybean.Inclusion;
import esac.archive.absi.modules.common.querybean.LiteralItem;
import esac.archive.absi.modules.common.querybean.OrderBy;
import esac.archive.absi.modules.common.querybean.PaginationQB;
import esac.archive.absi.modules.common.querybean.QueryBean;
import esac.archive.absi.modules.common.querybean.ScalarItem;
import esac.archive.absi.modules.common.querybean.SelectionItem;
import esac.archive.nxsa.common.entitymodel.EObservation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**<p>
 * ObservationsMetadataServlet contains the logic to provide the functionality of the
 * observations metadata services.
 * </p>
 */
public class ObservationsMetadataServlet extends AbstractMetadataServlet {

	private static final long serialVersionUID = -1510256108084400297L;

	private static Logger logger = Logger.getLogger(ObservationsMetadataServlet.class);

	protected static final Attribute ATTRIBUTE_OBSERVATION_ID = EObservation.getInstance().OBSERVATION_ID;

	/**
	 * Inits the Servlet. It is called when the Servlet is loaded in memory.
	 *
	 * @throws ServletException
	 */
	@Override
	public final void init() throws ServletException {
		super.init();
	}

	/**
	 * Performs the main logic of the service.
	 *
	 * @throws ServletException
	 */
	@Override
	public final void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		logger.info("Into ObservationsMetadataServlet.doGet()");

		super.doGet(request, response);
	}

	/**
	 * Creates the QueryBean that will be used to query the target endpoint.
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
	 *
	 * @return the main QueryBean to be executed by the metadata services.
	 * @throws Exception
	 */
	@Override
	protected final QueryBean createEntitySpecificQueryBean(String originalAdqlQuery,
			List<SelectionItem> selectionItemList,
			Condition searchFilter,
			List<OrderBy> orderByList,
			List<ScalarItem> groupByList,
			PaginationQB originalPaginationQB,
			String resourceClass,
		    Set<Integer> obsOidSet,
		    Hashtable<String, String[]> extraFields)
	throws Exception {

		QueryBean observationsQueryBean = new QueryBean();

		observationsQueryBean.setSelectionItems(selectionItemList);
		observationsQueryBean.setOrderByList(orderByList);

		// The original pagination needs to be applied here. Otherwise,
		// it will not be possible to paginate a query for Observations
		observationsQueryBean.setPaginationQB(originalPaginationQB);


		if (!obsOidSet.isEmpty()) {

			observationsQueryBean.setSearchFilter(getObsOidsInclusionCondition(obsOidSet));
		}

		return observationsQueryBean;
	}


	/**
	 * Creates the QueryBean used to retrieve the distinct observation OIDs and IDs
	 * matching the search filter of the original request.
	 *
	 * @param originalRequestQueryBean
	 * @return A QueryBean selecting observation OIDs and IDs with the original SearchFilter.
	 */
	@Override
	protected final QueryBean createObservationOidsQueryBean(QueryBean originalRequestQueryBean) {

		QueryBean observationOidsQueryBean = new QueryBean();

		// Set the mandatory attributes in the selection items
		observationOidsQueryBean.setSelectionItems(new ArrayList<SelectionItem>() {{
			add(new AttributeItem(ATTRIBUTE_OBSERVATION_OID));
			add(new AttributeItem(ATTRIBUTE_OBSERVATION_ID));
		}});

		// Ensure each Id is returned only once
		observationOidsQueryBean.setDistinct(true);
		// Set the original Search Filter
		observationOidsQueryBean.setSearchFilter(originalRequestQueryBean.getSearchFilter());

		return observationOidsQueryBean;
	}

	/**
	 * Given a result bean, retrieves the set of OIDs adding them to a TreeSet.
	 * For mosaic observations whose parent is not part of the results, the parent OIDs
	 * are retrieved and added as well.
	 *
	 * @param observationsResultBean
	 * @return the set of observation OIDs
	 * @throws Exception
	 */
	@Override
	protected final Set<Integer> createObsOidSetFromResultBean(IResultBean observationsResultBean)
	throws Exception {

		logger.debug("Into ObservationsMetadataServlet.createObsOidSetFromResultBean()");
		List<IResultBeanItem> resultBeanItems = observationsResultBean.getResultBeanItems();

		Set<Integer> obsOidSet = new TreeSet<Integer>();

		Set<String> obsIdSet = new TreeSet<String>();

		for (IResultBeanItem iResultBeanItem : resultBeanItems) {

			Map<Attribute, Object> attributeMap = iResultBeanItem.getAttributes();

			Integer obsOid = (Integer) attributeMap.get(ATTRIBUTE_OBSERVATION_OID);

			obsOidSet.add(obsOid);

			String obsId = (String) attributeMap.get(ATTRIBUTE_OBSERVATION_ID);

			obsIdSet.add(obsId);
		}

		logger.debug("ResultBean contains " + obsOidSet.size() + " OIDs");

		Set<String> parentObsIdsToRetrieve = new TreeSet<String>();

		for (String obsId : obsIdSet) {


			if (ObservationsMetadataServlet.getLastTwoDigits(obsId) > 30) {

				logger.debug("Found mosaic observation " + obsId + ". " +
						"Checking if parent is already part of the results...");

				String parentObsId = obsId.substring(0, 8) + "01";

				if (!obsIdSet.contains(parentObsId) &&
						!parentObsIdsToRetrieve.contains(parentObsId)) {

					logger.debug("Parent not found. Adding " + parentObsId +
							" to the set of mosaic parents to be retrieved");
					parentObsIdsToRetrieve.add(parentObsId);

				} else {

					logger.debug("Parent " + parentObsId + " already included in results");
				}
			}
		}

		// If the previous for loop did not find any mosaic obsID, no query is performed
		if (!parentObsIdsToRetrieve.isEmpty()) {

			logger.debug("There are " + parentObsIdsToRetrieve.size() +
					" mosaic parents ObsIDs to be retrieved");

			Set<Integer> parentObsOidSet = retrieveParentObsOidsSet(parentObsIdsToRetrieve);

			logger.debug("Adding " + parentObsOidSet.size() + " parent OIDs to the initial set");

			obsOidSet.addAll(parentObsOidSet);
		}

		return obsOidSet;

	}

	/**
	 * Queries the OIDs of the observations whose IDs are in the given set.
	 *
	 * @param parentObsIdsToRetrieve the parent obsIDs
	 * @return the OIDs of the parent observations
	 * @throws Exception
	 */
	private Set<Integer> retrieveParentObsOidsSet(Set<String> parentObsIdsToRetrieve)
	throws Exception {

		List<LiteralItem> obsIdList = new ArrayList<>();

		for (String obsId : parentObsIdsToRetrieve) {

			obsIdList.add(new LiteralItem(obsId, LiteralType.STRING));
		}

		Inclusion obsIdsInclusion = new Inclusion(new AttributeItem(ATTRIBUTE_OBSERVATION_ID),
				obsIdList);

		QueryBean parentObsIdsQueryBean = new QueryBean();

		parentObsIdsQueryBean.setSelectionItems(new ArrayList<SelectionItem>() {{
			add(new AttributeItem(ATTRIBUTE_OBSERVATION_OID));
		}});

		parentObsIdsQueryBean.setDistinct(true);
		// This query is not paginated
		parentObsIdsQueryBean.setPaginationQB(null);
		parentObsIdsQueryBean.setSearchFilter(obsIdsInclusion);

		logger.debug("Executing query bean to retrieve parent ObsOIDs from obsIDs:"
				+ parentObsIdsQueryBean);
		// Call super class method to execute parentObsIdsQueryBean
		IResultBean observationsResultBean = super.executeQuery(parentObsIdsQueryBean);

		List<IResultBeanItem> resultBeanItems = observationsResultBean.getResultBeanItems();

		Set<Integer> parentObsOidsSet = new TreeSet<Integer>();

		// For each result record, retrieve the observation OID
		for (IResultBeanItem iResultBeanItem : resultBeanItems) {

			Map<Attribute, Object> attributeMap = iResultBeanItem.getAttributes();

			Integer obsOid = (Integer) attributeMap.get(ATTRIBUTE_OBSERVATION_OID);

			parentObsOidsSet.add(obsOid);
		}

		return parentObsOidsSet;
	}

	/**<p>
	 * Extracts the last two digits from the string passed as parameter.
	 * </p>
	 * <p>
	 * Throws an IllegalArgumentException in case  the string length is &lt; 2
	 * </p>
	 *
	 * @param obsId
	 * @return the last two digits of an obsId.
	 */
	public static final int getLastTwoDigits(String obsId) {
		
		int result = 0;
		
		if (obsId.length() == 2) {
			result = Integer.parseInt(obsId);
		}
		else if (obsId.length() > 2) {
		
			result = Integer.parseInt(obsId.substring(obsId.length() - 2));
		}
		else {
			throw new IllegalArgumentException("Unknown ObsId value!!!");
		}
		
		return result;
	}
}
