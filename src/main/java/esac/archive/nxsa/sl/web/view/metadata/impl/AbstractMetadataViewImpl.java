package esac.archive.nxsa.sl.web.view.metadata.impl;

import esac.archive.absi.interfaces.common.entitymodel.Attribute;
import esac.archive.absi.interfaces.common.entitymodel.EntityFunction;
import esac.archive.absi.interfaces.common.resultbean.IResultBean;
import esac.archive.absi.interfaces.common.resultbean.IResultBeanItem;
import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.modules.common.querybean.FunctionItem;
import esac.archive.absi.modules.common.resultbean.ResultBeanItem;
import esac.archive.nxsa.sl.web.util.geometry.GeometryUtils;
import esac.archive.nxsa.sl.web.view.metadata.formatter.NxsaAttributeValueFormatter;

import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * State and helpers shared by the metadata views: the page to write, the user, the extra fields
 * of the request and the optional retrieve, postcard and details links.
 */
public abstract class AbstractMetadataViewImpl implements MetadataViewInterface {

	protected PrintWriter printWriter;
	protected IResultBean resultBean;
	protected String oidKey;
	protected String idKey;
	protected UserTO userTO;
	protected Hashtable<String, String[]> extraFields;

	/** When true the page is one piece of a document written over several pages. */
	protected boolean streamedFormat;

	protected boolean showRetrieve;
	protected boolean showPostcard;
	protected boolean showDetails;
	protected HashSet<String> retrievePatterns = new HashSet<String>();
	protected HashSet<String> postcardPatterns = new HashSet<String>();
	protected HashSet<String> detailsPatterns = new HashSet<String>();
	protected String retrieveURL;
	protected String postcardURL;
	protected String detailsURL;

	public AbstractMetadataViewImpl(PrintWriter printWriter, IResultBean resultBean, String oidKey, String idKey,
			UserTO userTO, Hashtable<String, String[]> extraFields) {
		this.printWriter = printWriter;
		this.resultBean = resultBean;
		this.oidKey = oidKey;
		this.idKey = idKey;
		this.userTO = userTO;
		this.extraFields = extraFields;
	}

	@Override
	public void setStreamedFormat(boolean b) {
		this.streamedFormat = b;
	}

	/** Sets the link of each row; its @COMPLETE_NAME@ patterns are filled from the row. */
	@Override
	public void setRetrieveURL(String url) {
		retrieveURL = url;
		retrievePatterns = ViewUtils.getPatterns(url);
		showRetrieve = true;
	}

	@Override
	public void setPostcardURL(String url) {
		postcardURL = url;
		postcardPatterns = ViewUtils.getPatterns(url);
		showPostcard = true;
	}

	@Override
	public void setDetailsURL(String url) {
		detailsURL = url;
		detailsPatterns = ViewUtils.getPatterns(url);
		showDetails = true;
	}

	@Override
	public abstract void write() throws Exception;

	/**
	 * @return a right ascension in decimal hours as decimal degrees, e.g. 2.5 gives "37.5"
	 */
	protected String getRAinDecimalDegrees(Object raHours) {
		return new DecimalFormat("##0.######", DecimalFormatSymbols.getInstance(Locale.US)).format(GeometryUtils.convertRaInDecimalHoursToDecimalDegrees(Double.valueOf(raHours.toString())));
	}

	/**
	 * @return the date as yyyy-MM-dd HH:mm:ss.SSS in GMT
	 */
	protected String getDateFormattedAndAdjustedToGMT0(Date date) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		return simpleDateFormat.format(date);
	}

	/**
	 * The page as text for the tabular views: the first row holds the column names (complete
	 * names, entity.function for functions), then one row of formatted values per item. Columns
	 * follow the first item's keys; icon and OID columns are left out as in VoTableView. Empty
	 * when the page has no rows.
	 */
	@SuppressWarnings("unchecked")
	protected List<String[]> getTextTable() throws Exception {
		List<String[]> table = new ArrayList<String[]>();
		List<IResultBeanItem> items = resultBean.getResultBeanItems();
		if (items == null || items.isEmpty()) {
			return table;
		}
		List<Object> keys = new ArrayList<Object>();
		for (Object key : items.get(0).getAttributes().keySet()) {
			if (key instanceof Attribute) {
				String name = ((Attribute) key).getCompleteName();
				if (!name.contains(".ICON") && !name.contains("_ICON") && !name.contains("_OID")) {
					keys.add(key);
				}
			} else if (key instanceof FunctionItem) {
				keys.add(key);
			} else {
				throw new IllegalArgumentException("Unknown class for key [" + key + "]. It should be either instanceof Attribute or FunctionItem");
			}
		}
		String[] header = new String[keys.size()];
		for (int i = 0; i < header.length; i++) {
			Object key = keys.get(i);
			if (key instanceof Attribute) {
				header[i] = ((Attribute) key).getCompleteName();
			} else {
				EntityFunction function = ((FunctionItem) key).getFunction();
				header[i] = function.getEntity().getEntityName() + "." + function.getFunctionName();
			}
		}
		table.add(header);

		NxsaAttributeValueFormatter formatter = new NxsaAttributeValueFormatter();
		for (IResultBeanItem item : items) {
			Map<Object, Object> attributes = item.getAttributes();
			String[] row = new String[keys.size()];
			for (int i = 0; i < row.length; i++) {
				Object key = keys.get(i);
				Object value = attributes.get(key);
				if (key instanceof Attribute) {
					row[i] = formatter.applyAttributeSpecificFormat((ResultBeanItem) item, value, (Attribute) key, userTO,
							extraFields, false);
				} else {
					EntityFunction function = ((FunctionItem) key).getFunction();
					row[i] = formatter.applyFunctionSpecificFormat(function, value, extraFields);
				}
			}
			table.add(row);
		}
		return table;
	}

	/** True when this page opens the document, so the header goes on it. */
	protected boolean isFirstPage() {
		return !streamedFormat || resultBean.getPaginationRB().getPage() == 1;
	}
}
