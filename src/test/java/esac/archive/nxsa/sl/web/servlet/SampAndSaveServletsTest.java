/*
 * Drives the obs-id save, tiny-URL, test and test-login servlets through the shared HTTP helpers.
 * SAVE_REQUEST is a form body whose single field is itself an encoded NXSA_REQ_ID and OBSID_LIST
 * pair. The save servlet answers one id per line as a download, and the tiny-URL tests store that
 * same request and replay it. The concurrency test sends many requests at once and checks each
 * answer against its own input.
 */
package esac.archive.nxsa.sl.web.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import esac.archive.nxsa.sl.web.WebAppTestBase;

/** TinyUrlServlet, SaveObsIdServlet, TestServlet and TestLoginServlet as web.xml maps them. */
public class SampAndSaveServletsTest extends WebAppTestBase {

	/**
	 * URL-decoded, the field reads NXSA_REQ_ID=42.1&OBSID_LIST=0100000101,0100000201.
	 */
	private static final String SAVE_REQUEST = "SAVE_OBSID_LIST_REQUEST=NXSA_REQ_ID%3D42.1%26OBSID_LIST%3D0100000101%2C0100000201";

	@Test
	public void saveObsIdAnswersOneIdPerLineAsAttachment() throws Exception {
		Reply reply = post("/servlet/save-obsid", SAVE_REQUEST, null);
		assertEquals(200, reply.status);
		assertEquals("0100000101\n0100000201\n", reply.body);
		// The file name carries the request id up to its dot, 42, followed by an underscore and a
		// number.
		assertTrue(reply.header("Content-Disposition").matches(".*NXSA-obsID_List-42_\\d+\\.txt.*"));
	}

	@Test
	public void saveObsIdRequestsAtOnceKeepTheirOwnIds() throws Exception {
		List<Callable<String>> requests = new ArrayList<Callable<String>>();
		for (int i = 0; i < 40; i++) {
			// Each of the 40 requests sends 2000 copies of its own zero-padded ten-digit id, so a
			// body that mixed in ids from another request would fail the comparison.
			String ids = StringUtils.repeat(String.format("%010d", i), ",", 2000);
			requests.add(() -> post("/servlet/save-obsid", "SAVE_OBSID_LIST_REQUEST=" + URLEncoder.encode("NXSA_REQ_ID=1&OBSID_LIST=" + ids, "UTF-8"), null).body);
		}
		List<String> bodies = concurrently(requests);
		for (int i = 0; i < bodies.size(); i++) {
			assertEquals(StringUtils.repeat(String.format("%010d\n", i), 2000), bodies.get(i));
		}
	}

	@Test
	public void tinyUrlStoresARequestAndReplaysIt() throws Exception {
		String url = base + "/servlet/save-obsid?" + SAVE_REQUEST;
		// the client sends the body as text, so that the servlet reads it whole
		Reply stored = send("POST", "/servlet/tinyurl", "text/plain", ("url=" + url).getBytes("UTF-8"), null);
		assertEquals(200, stored.status);
		// The stored id comes back as bare digits, and replaying it returns the saved URL's
		// answer.
		assertTrue(stored.body.matches("\\d+"));
		Reply replayed = get("/servlet/tinyurl?id=" + stored.body, null);
		assertEquals("0100000101\n0100000201\n", replayed.body);
	}

	@Test
	public void tinyUrlReplaysOnlyThisApplicationUnderAnUnguessableId() throws Exception {
		HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		other.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 5);
			exchange.getResponseBody().write("other".getBytes("UTF-8"));
			exchange.close();
		});
		other.start();
		try {
			// The URL points at a second local server on an ephemeral port, outside this
			// application; its replay must fail with 500 instead of returning 'other'.
			String url = "url=http://127.0.0.1:" + other.getAddress().getPort() + "/page?a=1";
			Reply stored = send("POST", "/servlet/tinyurl", "text/plain", url.getBytes("UTF-8"), null);
			// an id of a small range is soon guessed, and its replay carries the cookies stored with it
			assertTrue(stored.body, Long.parseLong(stored.body) >= 100000);
			assertEquals(500, get("/servlet/tinyurl?id=" + stored.body, null).status);
		} finally {
			other.stop(0);
		}
	}

	@Test
	public void tinyUrlRefusesABodyWithoutUrl() throws Exception {
		// A body with no url= field is refused with 500.
		assertEquals(500, send("POST", "/servlet/tinyurl", "text/plain", "link=1".getBytes("UTF-8"), null).status);
	}

	@Test
	public void testServletPrintsItsFileAndListsTheCookies() throws Exception {
		// The test servlet reads a fixed file path, so the test writes the file there before the
		// request.
		java.io.File file = new java.io.File("/home/archiveuser/temp/0100_0112570501.asc");
		file.getParentFile().mkdirs();
		java.nio.file.Files.write(file.toPath(), "quality report 0112570501\n".getBytes("UTF-8"));
		assertTrue(get("/servlet/test", null).body.contains("quality report 0112570501"));
		assertTrue(post("/servlet/test", "OBS_ID_LIST=1", "NXSA=abc").body.contains("Cookie.Name   = [NXSA]"));
		// A cookie value containing markup comes back HTML-escaped.
		assertTrue(post("/servlet/test", "OBS_ID_LIST=1", "NXSA=<b>x</b>").body.contains("Cookie.Value  = [&lt;b&gt;x&lt;/b&gt;]"));
	}

	@Test
	public void testLoginKeepsTheGuestInTheSessionUntilLogout() throws Exception {
		Reply login = post("/servlet/test-login", "USERNAME=guest&PASSWORD=guest", null);
		// Only the session part of Set-Cookie is kept and sent back with the later requests.
		String session = login.header("Set-Cookie").split(";")[0];
		assertTrue(get("/servlet/test-login", session).body.contains("already logged in"));
		get("/servlet/test-login?action=logout", session);
		// The first logout request ended the session, so this second one reports not logged in.
		assertTrue(get("/servlet/test-login?action=logout", session).body.contains("NOT logged in"));
	}

	@Test
	public void testLoginRefusesWrongCredentials() throws Exception {
		Reply login = post("/servlet/test-login", "USERNAME=guest&PASSWORD=wrong", null);
		String session = login.header("Set-Cookie").split(";")[0];
		assertFalse(get("/servlet/test-login", session).body.contains("already logged in"));
	}
}
