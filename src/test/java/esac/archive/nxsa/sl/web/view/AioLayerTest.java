package esac.archive.nxsa.sl.web.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

import esac.archive.absi.interfaces.common.resultbean.IResultBeanItem;
import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.modules.cl.aio.bean.DataContainer;
import esac.archive.absi.modules.common.resultbean.PaginationRB;
import esac.archive.absi.modules.common.resultbean.ResultBean;
import esac.archive.absi.modules.common.resultbean.ResultBeanItem;
import esac.archive.nxsa.common.entitymodel.NXSAModel;
import esac.archive.nxsa.sl.web.servlet.xat.banner.BannerServlet;
import esac.archive.nxsa.sl.web.util.UserUtils;
import esac.archive.nxsa.sl.web.util.Utils;
import esac.archive.nxsa.sl.web.view.metadata.NxsaMetadataDisplay;

/** The user cookie, the 3DES exchange and the CSV / ASCII views, through the project's classes. */
public class AioLayerTest {

	private static final NXSAModel MODEL = NXSAModel.getInstance();

	/** A request with these parameters and cookies. */
	static HttpServletRequest request(final Map<String, String> parameters, final Cookie... cookies) {
		return (HttpServletRequest) Proxy.newProxyInstance(AioLayerTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getCookies": return cookies.length == 0 ? null : cookies;
					case "getParameter": return parameters.get(args[0]);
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
	static HttpServletResponse response(final StringWriter out) {
		final PrintWriter writer = new PrintWriter(out);
		return (HttpServletResponse) Proxy.newProxyInstance(AioLayerTest.class.getClassLoader(), new Class<?>[] { HttpServletResponse.class },
				(proxy, method, args) -> "getWriter".equals(method.getName()) ? writer : null);
	}

	static class UserReader extends BannerServlet {
		private static final long serialVersionUID = 1L;

		UserTO read(HttpServletRequest request) throws IOException {
			return getUserDetails(request);
		}
	}

	@Test
	public void theUserCookieIsReadBackAsThatUserAndNoCookieGivesTheGuest() throws Exception {
		Cookie cookie = UserUtils.createUserCookie("alice", "alicepw", Boolean.FALSE);
		UserTO user = new UserReader().read(request(Collections.<String, String> emptyMap(), cookie));
		assertEquals("alice", user.getUserName());
		assertEquals(UserTO.encrypt("alicepw"), user.getPassword());
		assertEquals("guest", new UserReader().read(request(Collections.<String, String> emptyMap())).getUserName());
	}

	@Test
	public void encryptedDataRoundTrips() throws Exception {
		String xml = "<user><ldapUsername>alice</ldapUsername><password>s3cret&amp;</password></user>";
		String encrypted = Utils.encrytpAndEncodeData(xml);
		assertTrue(!encrypted.contains("alice"));
		assertEquals(xml, Utils.decodeAndDecryptData(encrypted));
	}

	private String show(String returnType) {
		List<IResultBeanItem> items = new ArrayList<IResultBeanItem>();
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
		parameters.put("RETURN_TYPE", returnType);
		StringWriter out = new StringWriter();
		new NxsaMetadataDisplay(request(parameters), response(out), output).show();
		return out.toString();
	}

	@Test
	public void csvHasAHeaderAndOneQuotedLinePerRow() throws Exception {
		String[] lines = show("CSV").split("\r?\n");
		assertEquals("OBSERVATION.OBSERVATION_ID,OBSERVATION.TARGET", lines[0]);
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
