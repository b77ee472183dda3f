/*
 * Drives NxsaMetadataDisplay directly, with request and response built as dynamic proxies, so no
 * servlet container runs. show puts two rows of observation id and target into a ResultBean, wraps
 * it in a DataContainer with the resource class and return type, and returns what the display
 * wrote. The tests check CSV quoting and the alignment of ASCII columns.
 */
package esac.archive.nxsa.sl.web.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

import esac.archive.absi.interfaces.common.resultbean.IResultBeanItem;
import esac.archive.absi.modules.cl.aio.bean.DataContainer;
import esac.archive.absi.modules.common.resultbean.PaginationRB;
import esac.archive.absi.modules.common.resultbean.ResultBean;
import esac.archive.absi.modules.common.resultbean.ResultBeanItem;
import esac.archive.nxsa.common.entitymodel.NXSAModel;
import esac.archive.nxsa.sl.web.view.metadata.NxsaMetadataDisplay;

/** The CSV / ASCII views, through the project's metadata display. */
public class AioLayerTest {

	/**
	 * The model's attribute objects are the keys of each row and name the header columns.
	 */
	private static final NXSAModel MODEL = NXSAModel.getInstance();

	/** A request with these parameters. */
	private static HttpServletRequest request(final Map<String, String> parameters) {
		// Only the four parameter methods are answered; any other call returns null, which throws
		// NullPointerException for a method with a primitive return type.
		return (HttpServletRequest) Proxy.newProxyInstance(AioLayerTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getParameter": return parameters.get(args[0]);
					// One-element array for a present name and null for an absent one, as the
					// servlet API does.
					case "getParameterValues": return parameters.containsKey(args[0]) ? new String[] { parameters.get((String) args[0]) } : null;
					case "getParameterMap": Map<String, String[]> map = new HashMap<String, String[]>();
						for (Map.Entry<String, String> entry : parameters.entrySet()) {
							map.put(entry.getKey(), new String[] { entry.getValue() });
						}
						return map;
					case "getParameterNames": return Collections.enumeration(parameters.keySet());
					default: return null;
					}
				});
	}

	/** A response whose writer writes into out. */
	private static HttpServletResponse response(final StringWriter out) {
		// One writer serves every getWriter call, so all output ends up in out.
		final PrintWriter writer = new PrintWriter(out);
		return (HttpServletResponse) Proxy.newProxyInstance(AioLayerTest.class.getClassLoader(), new Class<?>[] { HttpServletResponse.class },
				(proxy, method, args) -> "getWriter".equals(method.getName()) ? writer : null);
	}

	private String show(String returnType) {
		List<IResultBeanItem> items = new ArrayList<IResultBeanItem>();
		// The first target holds a comma, to force CSV quoting.
		String[][] rows = { { "0100000101", "Crab, the nebula" }, { "0200000201", "Vela X-1" } };
		for (String[] row : rows) {
			ResultBeanItem item = new ResultBeanItem();
			@SuppressWarnings("unchecked")
			Map<Object, Object> attributes = item.getAttributes();
			attributes.put(MODEL.OBSERVATION.OBSERVATION_ID, row[0]);
			attributes.put(MODEL.OBSERVATION.TARGET, row[1]);
			items.add(item);
		}
		DataContainer output = new DataContainer();
		output.setResourceClass("OBSERVATION");
		output.setReturnType(returnType);
		output.setResultBean(new ResultBean(items, new PaginationRB(2, 1, 10)));
		Map<String, String> parameters = new HashMap<String, String>();
		// The return type is given both on the container and as a request parameter.
		parameters.put("RETURN_TYPE", returnType);
		StringWriter out = new StringWriter();
		new NxsaMetadataDisplay(request(parameters), response(out), output).show();
		return out.toString();
	}

	@Test
	public void csvHasAHeaderAndOneQuotedLinePerRow() throws Exception {
		// Splitting on an optional \r accepts both line endings.
		String[] lines = show("CSV").split("\r?\n");
		assertEquals("OBSERVATION.OBSERVATION_ID,OBSERVATION.TARGET", lines[0]);
		// Only the value that holds a comma is quoted.
		assertEquals("0100000101,\"Crab, the nebula\"", lines[1]);
		assertEquals("0200000201,Vela X-1", lines[2]);
	}

	@Test
	public void asciiAlignsTheColumnsUnderTheHeader() throws Exception {
		String[] lines = show("ASCII").split("\r?\n");
		assertTrue(lines[0].startsWith("OBSERVATION.OBSERVATION_ID"));
		int column = lines[0].indexOf("OBSERVATION.TARGET");
		assertTrue(lines[1].startsWith("---"));
		assertEquals("Crab, the nebula", lines[2].substring(column).trim());
		assertEquals("Vela X-1", lines[3].substring(column).trim());
	}
}
