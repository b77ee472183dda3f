/*
 * Static helpers over the NXSA archive. One queries an observation's proprietary end date through
 * the archive query manager, and one hands the access check to UserUtils. Another parses an XML
 * batch of observation ids and new end dates into ObservationTO objects. It reads each observation
 * element, pulls its two child values with getTagValue and parses the date as a UTC day.
 */
package esac.archive.nxsa.sl.web.util;

import esac.archive.absi.interfaces.common.entitymodel.LiteralType;
import esac.archive.absi.interfaces.common.resultbean.IResultBean;
import esac.archive.absi.interfaces.common.resultbean.IResultBeanItem;
import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.modules.common.querybean.AttributeItem;
import esac.archive.absi.modules.common.querybean.Comparison;
import esac.archive.absi.modules.common.querybean.LiteralItem;
import esac.archive.absi.modules.common.querybean.QueryBean;
import esac.archive.absi.modules.common.querybean.SelectionItem;
import esac.archive.nxsa.common.entitymodel.NXSAModel;
import esac.archive.nxsa.common.model.transferobjects.ObservationTO;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Observation lookups and access checks.
 */
public class ObservationUtils {

	private final static Logger logger = Logger.getLogger(ObservationUtils.class);

	/**
	 * Private so that the class, which holds only static methods, is never instantiated.
	 */
	private ObservationUtils() {
	}

	/**
	 * @return the proprietary end date of the observation, or null when the observation is unknown
	 */
	public static Date getProprietaryEndDateFromObservationId(String obsId) throws Exception {
		// Selects only the proprietary end date column and filters on observation id equal to
		// obsId, compared as a string literal.
		QueryBean queryBean = new QueryBean();
		List<SelectionItem> selectionItems = new ArrayList<SelectionItem>();
		selectionItems.add(new AttributeItem(NXSAModel.getInstance().OBSERVATION.PROPRIETARY_END_DATE));
		queryBean.setSelectionItems(selectionItems);
		queryBean.setSearchFilter(new Comparison(Comparison.Type.EQ,
				new AttributeItem(NXSAModel.getInstance().OBSERVATION.OBSERVATION_ID),
				new LiteralItem(obsId, LiteralType.STRING)));

		IResultBean resultBean = Utils.getQueryManager().doExecuteQuery(queryBean, null);
		List<IResultBeanItem> items = resultBean.getResultBeanItems();
		// An unknown id gives null here. A matching row whose date is null also gives null below,
		// so callers cannot tell the two cases apart.
		if (items == null || items.isEmpty()) {
			logger.info("No observation found for obsId = " + obsId);
			return null;
		}
		// Only the first row is read; any further matching rows are ignored.
		return (Date) items.get(0).getAttributes().get(NXSAModel.getInstance().OBSERVATION.PROPRIETARY_END_DATE);
	}

	/**
	 * @return true when the user may read the data of the observation
	 */
	public static boolean userHasAccessToObs(UserTO userTO, String obsId) throws Exception {
		return UserUtils.hasUserAccessToObservation(obsId, null, userTO);
	}

	/**
	 * Reads the observations of an OBSERVATION_BATCH_XML document, e.g.
	 * {@code <observation_list><observation><observation_id>0123456789</observation_id>
	 * <prop_end_date>2025-01-31</prop_end_date></observation></observation_list>}. The dates are
	 * UTC days, written yyyy-MM-dd (or yyyy/MM/dd, as the calculation output lists them).
	 */
	public static List<ObservationTO> createObservationTOListForPropEndUpdateFromXml(String xml) throws Exception {
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		Document doc = dbFactory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		// Normalizing merges adjacent text nodes, so each tag's text is read as one value.
		doc.getDocumentElement().normalize();

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Non-lenient parsing rejects impossible days such as 2025-02-30 with a ParseException
		// instead of rolling them into March. UTC makes each date midnight UTC whatever the
		// server's time zone.
		dateFormat.setLenient(false);

		List<ObservationTO> observationTOList = new ArrayList<ObservationTO>();
		// Matches observation elements at any depth, in document order; if there are none, the
		// result is an empty list.
		NodeList nodes = doc.getElementsByTagName("observation");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element element = (Element) nodes.item(i);
			String obsId = getTagValue("observation_id", element);
			String propEndDate = getTagValue("prop_end_date", element);
			// One missing or blank value aborts the whole batch, so no partial list is returned.
			if (obsId == null || propEndDate == null) {
				throw new IllegalArgumentException("observation_id and prop_end_date are required in each observation");
			}
			// 2025/01/31 becomes 2025-01-31 before parsing, so both separators are accepted.
			observationTOList.add(new ObservationTO(obsId, dateFormat.parse(propEndDate.replace('/', '-'))));
		}
		return observationTOList;
	}

	/**
	 * Returns the trimmed text of the first descendant with that tag, at any depth, or null when
	 * there is none or its text is blank.
	 */
	private static String getTagValue(String tag, Element element) {
		NodeList nodes = element.getElementsByTagName(tag);
		if (nodes.getLength() == 0) {
			return null;
		}
		String value = nodes.item(0).getTextContent().trim();
		return value.isEmpty() ? null : value;
	}
}
