/*
 * Starts local TAP and RISA gateway servers once for the class, then drives the upload,
 * target-list, RISA and RSS servlets. It checks both the answers and side effects such as
 * user_action rows. The RISA servlet's gateway address is a public field on the deployed instance,
 * reached through risa(). Tests that point it elsewhere restore the configured URL in finally, so
 * later tests still reach the gateway. The RSS tests write the feed file before each request.
 */
package esac.archive.nxsa.sl.web.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import esac.archive.nxsa.sl.web.TestDatabase;
import esac.archive.nxsa.sl.web.WebAppTestBase;
import esac.archive.nxsa.sl.web.util.ConfigProperties;
import esac.archive.nxsa.sl.web.view.metadata.impl.JsonView;
import esac.archive.nxsa.standins.RisaGatewayStandIn;
import esac.archive.nxsa.standins.TapStandIn;

/** The file upload servlets, RisaServlet and RssHandler as web.xml maps them, with the TAP and RISA stand-ins. */
public class UploadRisaRssServletsTest extends WebAppTestBase {

	private static final String BOUNDARY = "----nxsa-upload";

	@BeforeClass
	public static void startStandIns() throws Exception {
		TestDatabase.reset();
		// Both servers start before any request, since the target-list and RISA servlets call
		// them.
		TapStandIn.start();
		RisaGatewayStandIn.start();
		// The gateway URL is set from configuration after startup, and the tests that replace it
		// reset it to this same value.
		risa().risaHostName = ConfigProperties.getProperty("risa.gateway.url");
	}

	@AfterClass
	public static void stopStandIns() {
		TapStandIn.stop();
		RisaGatewayStandIn.stop();
	}

	/**
	 * Returns the live RisaServlet registered as Risa in the web app, unwrapped from Jetty's
	 * holder, so tests can change its risaHostName field.
	 */
	private static RisaServlet risa() throws Exception {
		// Jetty wraps a servlet of the 2.5 API, which knows no asynchronous requests
		return (RisaServlet) ((ServletHolder.Wrapper) ((WebAppContext) server.getHandler()).getServletHandler().getServlet("Risa").getServlet()).getWrapped();
	}

	private static Reply upload(String path, String content) throws Exception {
		// Builds a single file part named file. The boundary in the body must match the
		// Content-Type header set below.
		String body = "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"list.txt\"\r\n"
				+ "Content-Type: text/plain\r\n\r\n" + content + "\r\n--" + BOUNDARY + "--\r\n";
		return send("POST", path, "multipart/form-data; boundary=" + BOUNDARY, body.getBytes(StandardCharsets.UTF_8), null);
	}

	@Test
	public void coordinateAndObservationUploadsAnswerTheTrimmedLinesAndLogTheAction() throws Exception {
		String[][] servlets = { { "upload-equatorial-coordinates", "FILE_SEARCH_EQ_COORD" },
				{ "upload-galactic-coordinates", "FILE_SEARCH_GALACTIC_COORD" }, { "upload-observation-ids", "FILE_SEARCH_OBS_ID_LIST" } };
		for (String[] servlet : servlets) {
			// Lines are trimmed of spaces and tabs, blank lines are kept, and the answer starts
			// with an empty line.
			Reply reply = upload("/servlet/" + servlet[0], "  83.63 22.01 \n\n0100000101\t\n");
			assertEquals(200, reply.status);
			assertEquals("\n83.63 22.01\n\n0100000101\n", reply.body);
			// Each servlet logs the guest's action under its own name, so each count is exactly
			// one.
			assertEquals(1L, TestDatabase.value("SELECT count(*) FROM user_action WHERE user_name = 'guest' AND action = ?", servlet[1]));
		}
	}

	@Test
	public void targetListResolvesCatalogueNamesThroughTapAndOthersThroughTheResolver() throws Exception {
		// Catalogue-style names are resolved through TAP and M 31 through the name resolver. Each
		// answer line gives name, RA, Dec and elapsed milliseconds, separated by tabs.
		Reply reply = upload("/servlet/upload-target-list",
				"4XMM J053431.9+220052\nXMMOM J053432.0+220051\nXMMSL2 J095409.7-700923\nM 31\n");
		String[] lines = reply.body.split("\n");
		assertEquals("", lines[0]);
		assertTrue(lines[1], lines[1].matches("4XMM J053431\\.9\\+220052\t83\\.633\t22\\.0146\t\\d+ms"));
		assertTrue(lines[2], lines[2].matches("XMMOM J053432\\.0\\+220051\t83\\.6334\t22\\.0143\t\\d+ms"));
		assertTrue(lines[3], lines[3].matches("XMMSL2 J095409\\.7-700923\t148\\.5404\t-70\\.1564\t\\d+ms"));
		assertTrue(lines[4], lines[4].matches("M 31\t10\\.6847\\d*\t41\\.26875\t\\d+ms"));
	}

	@Test
	public void targetListReportsWrongAndUnknownNamesWithTheirLineAndGetDoesNothing() throws Exception {
		Reply reply = upload("/servlet/upload-target-list", "12345\n\nNo Such Star\n4XMM J000000.0+000000\n");
		// Each error gives its kind, the text and its 1-based line number; the blank second line
		// is skipped but still counted.
		assertEquals("\nTARGET_WRONG_FORMAT\t12345\t1\nTARGET_NOT_FOUND\tNo Such Star\t3\nTARGET_NOT_FOUND\t4XMM J000000.0+000000\t4\n",
				reply.body);
		// A GET uploads nothing and answers with an empty 200.
		Reply get = get("/servlet/upload-target-list", null);
		assertEquals(200, get.status);
		assertEquals("", get.body);
	}

	@Test
	public void risaForwardsEachServiceToTheGatewayAndAnswersItsRequestNumber() throws Exception {
		String extraction = get("/servlet/risa?RISA_SERVICE=EXTRACTION&OBS_ID=0100000101", null).body;
		String reprocess = get("/servlet/risa?RISA_SERVICE=REPROCESS_OBS&OBS_ID=0100000101", null).body;
		String source = post("/servlet/risa", "RISA_SERVICE=REPROCESS_EPIC_SRC&SRC_NUM=1", null).body;
		String reqId = new JSONObject(extraction).getJSONArray("data").getJSONObject(0).getString("reqId");
		assertTrue(reqId.matches("\\d+"));
		// Two requests receive different request numbers.
		assertNotEquals(reqId, new JSONObject(reprocess).getJSONArray("data").getJSONObject(0).getString("reqId"));
		assertTrue(source, new JSONObject(source).getJSONArray("data").getJSONObject(0).getString("reqId").matches("\\d+"));
	}

	@Test
	public void risaSendsTheParametersEncodedAndPassesAGatewayErrorBack() throws Exception {
		// A one-element array lets the handler lambda record the request URI for the check after
		// the call.
		final String[] received = new String[1];
		HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		gateway.createContext("/axis/", exchange -> {
			received[0] = exchange.getRequestURI().toString();
			// The gateway answers 503 with no body; the servlet passes that status back together
			// with its own error text.
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
		});
		gateway.start();
		risa().risaHostName = "http://127.0.0.1:" + gateway.getAddress().getPort() + "/axis/";
		try {
			// TARGET a%09b%2Bc decodes to a, tab, b, plus, c. The gateway must receive the tab as
			// %20 and the plus still encoded as %2B.
			Reply reply = get("/servlet/risa?RISA_SERVICE=EXTRACTION&TARGET=a%09b%2Bc", null);
			assertEquals(503, reply.status);
			assertTrue(reply.body.startsWith("Unexpected error occurred while procesing RISA request"));
			// the separator is counted for RISA_SERVICE too, so a "&" may lead
			assertTrue(received[0], received[0].matches("/axis/RISA_sl\\?&?TARGET=a%20b%2Bc"));
		} finally {
			risa().risaHostName = ConfigProperties.getProperty("risa.gateway.url");
			gateway.stop(0);
		}
	}

	@Test
	public void risaAnswersAnErrorForAnUnknownServiceAndAnUnreachableGateway() throws Exception {
		assertEquals(400, get("/servlet/risa?RISA_SERVICE=NOSUCH&OBS_ID=0100000101", null).status);
		// Nothing normally listens on local port 1, so the connection fails and the servlet
		// answers 502.
		risa().risaHostName = "http://127.0.0.1:1/axis/";
		try {
			assertEquals(502, get("/servlet/risa?RISA_SERVICE=EXTRACTION&OBS_ID=0100000101", null).status);
		} finally {
			risa().risaHostName = ConfigProperties.getProperty("risa.gateway.url");
		}
	}

	private static void writeFeed(int items) throws Exception {
		// pubDate uses RFC 822 dates with English day and month names, whatever the default locale
		// is.
		SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
		StringBuilder feed = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Archive news</title>"
				+ "<link>http://localhost/</link><description>news</description>");
		for (int i = 0; i < items; i++) {
			// Each item is dated 3 days and 1 hour ago, (3*24+1)*3600000 ms, which the servlet
			// reports as '3 days ago'. The title wraps the index in double quotes.
			feed.append("<item><title>News \"").append(i).append("\"</title><link>http://localhost/").append(i)
					.append("</link><description>&lt;p&gt;Text ").append(i).append("&lt;/p&gt;</description><pubDate>")
					.append(rfc822.format(new Date(System.currentTimeMillis() - (3 * 24 + 1) * 3600000L))).append("</pubDate></item>");
		}
		// The relative path resolves under the build's target directory.
		File file = new File("target/nxsa-test/news.xml");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), feed.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void rssAnswersAtMostTwelveEntriesOfAFeedAsJson() throws Exception {
		writeFeed(13);
		JSONArray entries = new JSONObject(get("/servlet/rss", null).body).getJSONArray("data");
		// Thirteen items are written and only twelve come back.
		assertEquals(12, entries.length());
		JSONObject first = entries.getJSONObject(0);
		// Double quotes in the title come back as single quotes, and the escaped <p> tags are
		// removed from the description.
		assertEquals("News '0'", first.getString("title"));
		assertEquals("http://localhost/0", first.getString("link"));
		assertEquals("3 days ago", first.getString("published"));
		assertEquals("Text 0", first.getString("description"));
		assertEquals("Archive news", first.getString("website"));
	}

	@Test
	public void rssAnswersValidJsonForAnEntryWithoutTitleAndATitleWithTabReturnAndBackslash() throws Exception {
		File file = new File("target/nxsa-test/news.xml");
		file.getParentFile().mkdirs();
		// &#13; is a carriage return. It and the tab both become spaces while the backslash stays,
		// so the JSON still parses; the first item has no title at all.
		Files.write(file.toPath(), ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>"
				+ "<description>news</description><item><description>no title</description></item>"
				+ "<item><title>a\tb&#13;c\\d</title><link>http://localhost/</link></item></channel></rss>").getBytes(StandardCharsets.UTF_8));
		JSONArray entries = new JSONObject(get("/servlet/rss", null).body).getJSONArray("data");
		assertEquals("a b c\\d", entries.getJSONObject(1).getString("title"));
	}

	@Test
	public void rssAnswersTheEmptyJsonForAFeedWithoutEntries() throws Exception {
		writeFeed(0);
		// A feed with no items answers exactly JsonView's empty JSON.
		assertEquals(JsonView.generateEmptyJson(), get("/servlet/rss", null).body);
	}
}
