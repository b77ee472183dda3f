/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.modules.cl.aio.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

import esac.archive.absi.interfaces.common.resultbean.IResultBeanItem;
import esac.archive.absi.modules.cl.aio.bean.DataContainer;
import esac.archive.absi.modules.common.querybean.PaginationQB;
import esac.archive.absi.modules.common.resultbean.PaginationRB;
import esac.archive.absi.modules.common.resultbean.ResultBean;
import esac.archive.absi.modules.common.resultbean.ResultBeanItem;

/** Reads the request parameters of metadata and product requests into a DataContainer. */
public final class Translator {

	private static final List<String> QUERY_PARAMS = Arrays.asList("QUERY", "DISTINCT", "FIELDS", "WHERE",
			"ORDER_BY", "ORDER_CRITERIA", "RESOURCE_CLASS", "RETURN_TYPE", "PAGE", "PAGE_SIZE");

	/** The requested products: one item per value of these. */
	private static final List<String> PRODUCT_IDS = Arrays.asList("OBSERVATION_ID", "SLEW_OBSERVATION_ID");

	/** What narrows down the products, copied into every item (several values comma-joined). */
	private static final List<String> PRODUCT_PARAMS = Arrays.asList("RETRIEVAL_TYPE", "REQUESTOR_APP", "LEVEL",
			"INSTRUMENT", "INSTRUMENT_MODE", "FILTER", "PRODUCT_TYPE", "EXPOSURE_FLAG", "EXPOSURE_NUMBER",
			"DATA_SUBSET_NUMBER", "SOURCE_NUMBER", "FILE_EXTENSION", "OBS_IMAGE_TYPE", "EXP_IMAGE_TYPE", "EXPOSURE_ID",
			"SLEW_EXPOSURE_ID", "SLEW_EXP_PRODUCT_TYPE", "SLEW_SOURCE_CAT_OID", "SLEW_SOURCE_CAT_PRODUCT_TYPE",
			"EPIC_SOURCE_CAT_OID", "EPIC_SOURCE_CAT_PRODUCT_TYPE", "EPIC_XMM_STACK_CAT_OID",
			"EPIC_XMM_STACK_CAT_PRODUCT_TYPE", "EPIC_SOURCE_OID", "EPIC_SOURCE_PRODUCT_TYPE", "MIN_REV", "MAX_REV");

	private Translator() {
	}

	/**
	 * A metadata query: the ADQL QUERY ("" when absent) or DISTINCT, FIELDS, WHERE, ORDER_BY and
	 * ORDER_CRITERIA; RESOURCE_CLASS; RETURN_TYPE (JSON by default); PAGE (from 1) and PAGE_SIZE
	 * (EnvironmentDefs' default). Every other parameter goes to the extra fields.
	 */
	public static DataContainer getMetadataQuery(HttpServletRequest request) {
		DataContainer container = new DataContainer();
		container.setAdqlQuery(request.getParameter("QUERY"));
		container.setDistinct(Boolean.valueOf(request.getParameter("DISTINCT")));
		container.setFields(request.getParameter("FIELDS"));
		container.setWhereQuery(request.getParameter("WHERE"));
		container.setOrderByList(request.getParameter("ORDER_BY"));
		container.setOrderCriteria(request.getParameter("ORDER_CRITERIA"));
		container.setResourceClass(request.getParameter("RESOURCE_CLASS"));
		String returnType = request.getParameter("RETURN_TYPE");
		container.setReturnType(returnType == null ? "JSON" : returnType);
		String page = request.getParameter("PAGE");
		String pageSize = request.getParameter("PAGE_SIZE");
		container.setPaginationQB(new PaginationQB(page == null ? 1 : Integer.parseInt(page.trim()),
				pageSize == null ? EnvironmentDefs.getDEFAULT_PAGE_SIZE() : Integer.parseInt(pageSize.trim())));
		putExtraFields(request, container, QUERY_PARAMS);
		return container;
	}

	/**
	 * A product request: a result bean with one String-keyed item per OBSERVATION_ID and per
	 * SLEW_OBSERVATION_ID value (several parameters or comma separated), or a single item when
	 * neither is given, each holding the product parameters; none when no product parameter is
	 * given. The other parameters (COMPRESSION, ...) go to the extra fields.
	 */
	public static DataContainer getProductQuery(HttpServletRequest request) throws ServletException, IOException {
		Map<String, String> common = new LinkedHashMap<String, String>();
		for (String name : PRODUCT_PARAMS) {
			String[] values = request.getParameterValues(name);
			if (values != null) {
				common.put(name, join(values));
			}
		}
		List<IResultBeanItem> items = new ArrayList<IResultBeanItem>();
		for (String idName : PRODUCT_IDS) {
			String[] values = request.getParameterValues(idName);
			if (values != null) {
				for (String id : join(values).split(",")) {
					if (id.trim().length() > 0) {
						items.add(item(common, idName, id.trim()));
					}
				}
			}
		}
		if (items.isEmpty() && !common.isEmpty()) {
			items.add(item(common, null, null));
		}
		DataContainer container = new DataContainer();
		container.setResultBean(new ResultBean(items, new PaginationRB(items.size(), 1, items.size())));
		List<String> used = new ArrayList<String>(PRODUCT_PARAMS);
		used.addAll(PRODUCT_IDS);
		putExtraFields(request, container, used);
		return container;
	}

	@SuppressWarnings("unchecked")
	private static ResultBeanItem item(Map<String, String> common, String idName, String id) {
		ResultBeanItem item = new ResultBeanItem();
		item.getAttributes().putAll(common);
		if (idName != null) {
			item.getAttributes().put(idName, id);
		}
		return item;
	}

	/** The values joined with commas, without duplicates. */
	private static String join(String[] values) {
		return StringUtils.join(new LinkedHashSet<String>(Arrays.asList(values)), ",");
	}

	private static void putExtraFields(HttpServletRequest request, DataContainer container, List<String> used) {
		for (Enumeration<?> names = request.getParameterNames(); names.hasMoreElements();) {
			String name = (String) names.nextElement();
			if (!used.contains(name)) {
				container.getExtraFields().put(name, request.getParameterValues(name));
			}
		}
	}
}
