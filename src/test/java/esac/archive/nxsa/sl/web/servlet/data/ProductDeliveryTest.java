/*
 * Exercises the data-delivery servlets over HTTP against the test web application: direct
 * downloads, several products in one tar, postcards, AIO-style parameters, the shopping basket and
 * the FTP redirect. prepare resets the database and writes six small product files, each holding
 * "content of " plus its own name, so a download is checked by comparing the body with the file
 * name. It then starts the FTP server of FtpStandIn and adds the test user. Tests compare status
 * codes, headers and tar entry names, and count user_action rows through actions. The basket test
 * opens its own SMTP receiver on port 25 and waits for the mail.
 */
package esac.archive.nxsa.sl.web.servlet.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.nxsa.sl.web.TestDatabase;
import esac.archive.nxsa.sl.web.WebAppTestBase;
import esac.archive.nxsa.sl.web.util.ConfigProperties;
import esac.archive.nxsa.sl.web.util.UserUtils;
import esac.archive.nxsa.standins.FtpStandIn;

/** DataHandlerServlet, NxsaDataHandlerAIOServlet, ShoppingBasketServlet and FtpRedirectServlet, with the FTP stand-in. */
public class ProductDeliveryTest extends WebAppTestBase {

	/**
	 * Paths relative to the pps root, also used as FTP paths: the first belongs to observation
	 * 0100000101, which the guest may fetch, and the second to 0200000201, which the guest is
	 * refused.
	 */
	private static final String PUBLIC_EVENTS = "0100/0100000101/PN/P0100000101PNS001PIEVLI0000.FTZ";
	private static final String PRIVATE_EVENTS = "0200/0200000201/PN/P0200000201PNS001PIEVLI0000.FTZ";

	@BeforeClass
	public static void prepare() throws Exception {
		TestDatabase.reset();
		// Clearing the tree leaves exactly the six files written below, which the tar tests need
		// for their exact entry lists and counts.
		FileUtils.deleteDirectory(new File("target/nxsa-test/pps"));
		for (String path : new String[] { PUBLIC_EVENTS, PRIVATE_EVENTS, "0100/0100000101/EP/P0100000101EPX000OIMAGE8000.FTZ",
				"0100/0100000101/EP/P0100000101EPX000OIMAGE8000.PNG", "0100/9100000001/EP/P9100000001EPX000IMAGE_6000.FTZ",
				"0100/9100000001/PN/P9100000001PNU002IMAGE_6000.FTZ" }) {
			File file = new File("target/nxsa-test/pps/" + path);
			file.getParentFile().mkdirs();
			// For example the public event list holds "content of
			// P0100000101PNS001PIEVLI0000.FTZ".
			Files.write(file.toPath(), ("content of " + file.getName()).getBytes(StandardCharsets.UTF_8));
		}
		// start returns early when a server already runs, and addUser replaces an existing user,
		// so calling both again is harmless.
		FtpStandIn.start();
		FtpStandIn.addUser("carol", "carolpw");
	}

	@AfterClass
	public static void stopFtp() {
		// stop also clears the field, so a later start builds a new server.
		FtpStandIn.stop();
	}

	private static String carolCookie() throws Exception {
		// The password goes through UserTO.encrypt before the cookie is built; the cookie value
		// becomes the JSESSIONID sent with the request.
		return "JSESSIONID=" + UserUtils.createUserCookie("carol", UserTO.encrypt("carolpw"), Boolean.FALSE).getValue();
	}

	private static String basic(String user, String password) {
		// HTTP Basic credentials: "user:password" encoded as UTF-8, then Base64.
		return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Used instead of get whenever an Authorization header must be sent.
	 */
	private static Reply getWithAuthorization(String url, String authorization) throws Exception {
		java.net.HttpURLConnection con = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
		con.setRequestProperty("Authorization", authorization);
		Reply reply = new Reply();
		reply.status = con.getResponseCode();
		reply.headers = con.getHeaderFields();
		// For a status of 400 or more the body stays empty, because getInputStream throws
		// IOException on an error status.
		reply.body = reply.status < 400 ? new String(org.apache.commons.io.IOUtils.toByteArray(con.getInputStream()), "UTF-8") : "";
		return reply;
	}

	private static List<String> tarNames(String body) throws Exception {
		List<String> names = new ArrayList<String>();
		// ISO-8859-1 maps each char to one byte, so the tar bytes come back only if the body was
		// decoded with the same one-char-per-byte mapping.
		try (TarArchiveInputStream tar = new TarArchiveInputStream(new ByteArrayInputStream(body.getBytes(StandardCharsets.ISO_8859_1)))) {
			// getNextTarEntry returns null at the end of the archive, and names are kept in
			// archive order.
			for (TarArchiveEntry entry = tar.getNextTarEntry(); entry != null; entry = tar.getNextTarEntry()) {
				names.add(entry.getName());
			}
		}
		return names;
	}

	private static long actions(String action) throws Exception {
		// The count covers the whole table, so a check for more than zero also passes on rows left
		// by earlier requests with the same action.
		return (Long) TestDatabase.value("SELECT count(*) FROM user_action WHERE action = ?", action);
	}

	@Test
	public void publicProductReachesTheClientAndTheActionIsLogged() throws Exception {
		Reply reply = get("/servlet/data-action?OBSERVATION_ID=0100000101&LEVEL=PPS&PRODUCT_TYPE=PIEVLI", null);
		assertEquals(200, reply.status);
		assertEquals("content of P0100000101PNS001PIEVLI0000.FTZ", reply.body);
		// Besides streaming the file, the servlet leaves a copy under ftp.public.dir at the same
		// relative path.
		assertTrue(new File(ConfigProperties.getProperty("ftp.public.dir"), PUBLIC_EVENTS).exists());
		assertTrue(actions("DIRECT_DATA_DOWNLOAD") > 0);
	}

	@Test
	public void proprietaryProductIsRefusedToTheGuestAndRedirectedForItsOwner() throws Exception {
		String query = "/servlet/data-action?OBSERVATION_ID=0200000201&LEVEL=PPS&PRODUCT_TYPE=PIEVLI";
		// With no cookie the private product gives 403; the owner's cookie gives a 302 to
		// ftp-redirect.
		assertEquals(403, get(query, null).status);
		Reply reply = get(query, carolCookie());
		assertEquals(302, reply.status);
		String location = reply.header("Location");
		assertEquals("http://localhost:8080/nxsa-sl/servlet/ftp-redirect?user=carol&file=/" + PRIVATE_EVENTS, location);
		// Only the part from "/servlet/" on is kept and put after base, so the redirect is
		// followed on the server the tests run rather than on the absolute host the servlet wrote.
		Reply file = getWithAuthorization(base + location.substring(location.indexOf("/servlet/")), basic("carol", "carolpw"));
		assertEquals(200, file.status);
		assertEquals("content of P0200000201PNS001PIEVLI0000.FTZ", file.body);
		assertEquals("application/octet-stream", file.header("Content-Type"));
	}

	@Test
	public void severalProductsComeAsOneTar() throws Exception {
		// Two product types, comma-separated; FILE_EXTENSION=FTZ keeps the OIMAGE PNG out of the
		// tar.
		Reply reply = get("/servlet/data-action?OBSERVATION_ID=0100000101&LEVEL=PPS&PRODUCT_TYPE=PIEVLI,OIMAGE&FILE_EXTENSION=FTZ", null);
		assertEquals(200, reply.status);
		assertEquals("application/x-tar", reply.header("Content-Type"));
		// Entries keep their full relative paths, and the EP image comes before the PN event list.
		assertEquals("[0100/0100000101/EP/P0100000101EPX000OIMAGE8000.FTZ, " + PUBLIC_EVENTS + "]", tarNames(reply.body).toString());
	}

	@Test
	public void postcardIsTheObservationImage() throws Exception {
		Reply reply = get("/servlet/data-action?OBSERVATION_ID=0100000101&RETRIEVAL_TYPE=POSTCARD", null);
		assertEquals(200, reply.status);
		assertEquals("content of P0100000101EPX000OIMAGE8000.PNG", reply.body);
		assertTrue(actions("POSTCARD_DOWNLOAD") > 0);
	}

	@Test
	public void noMatchingProductGivesResultsNotFound() throws Exception {
		// An unknown PRODUCT_TYPE and an AIO request for an observation with no files both give
		// 404.
		assertEquals(404, get("/servlet/data-action?OBSERVATION_ID=0100000101&LEVEL=PPS&PRODUCT_TYPE=NOSUCH", null).status);
		Reply aio = get("/servlet/data-action-aio?obsno=0100000301&level=PPS&PROTOCOL=AIO", null);
		assertEquals(404, aio.status);
	}

	@Test
	public void aioParametersAreTranslatedAndSlewObservationsFound() throws Exception {
		// The lower-case AIO parameters name the private event list piece by piece (PN, S, 001,
		// PIEVLI, FTZ), and AIOUSER/AIOPWD stand in for the cookie, so the reply is the owner's
		// redirect.
		Reply reply = get("/servlet/data-action-aio?obsno=0200000201&level=PPS&name=PIEVLI&instname=PN&expflag=S&expno=001"
				+ "&extension=FTZ&AIOUSER=carol&AIOPWD=carolpw", null);
		assertEquals(302, reply.status);
		assertTrue(reply.header("Location").endsWith("file=/" + PRIVATE_EVENTS));
		assertTrue(actions("AIO_DATA_DOWNLOAD") > 0);
		// name=IMAGE_6 matches both files of slew 9100000001 (EP and PN), so the reply is a tar of
		// two entries.
		Reply slew = get("/servlet/data-action-aio?obsno=9100000001&name=IMAGE_6", null);
		assertEquals(2, tarNames(slew.body).size());
		// The exposure-level request returns just the single PN file rather than a tar.
		Reply exposure = get("/servlet/data-action?SLEW_OBSERVATION_ID=9100000001&SLEW_EXPOSURE_ID=9100000001_2"
				+ "&LEVEL=SLEW_EXP_SINGLE_PRODUCT&SLEW_EXP_PRODUCT_TYPE=IMAGE_6", null);
		assertEquals("content of P9100000001PNU002IMAGE_6000.FTZ", exposure.body);
	}

	@Test
	public void shoppingBasketWritesTheTarAndMailsTheUser() throws Exception {
		// Both observations at PPS level, URL-encoded as one form value.
		String basket = "SHOPPING_BASKET_XML=" + java.net.URLEncoder.encode("<basket><item><OBSERVATION_ID>0100000101</OBSERVATION_ID>"
				+ "<LEVEL>PPS</LEVEL></item><item><OBSERVATION_ID>0200000201</OBSERVATION_ID><LEVEL>PPS</LEVEL></item></basket>", "UTF-8")
				+ "&COMPRESSION=NONE";
		// As guest the basket must answer with status 815, before any mail receiver runs.
		assertEquals(815, post("/servlet/shopping-basket", basket, null).status);
		GreenMail mail = null;
		// Up to 61 attempts, 3 s apart (about 3 minutes), to bind port 25; a failed instance is
		// stopped before the next try, and the last failure is rethrown.
		for (int attempt = 0; mail == null; attempt++) {
			mail = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
			try {
				mail.start();
			} catch (IllegalStateException e) {
				// port 25 is taken, by another test run: try again a little later
				mail.stop();
				mail = null;
				if (attempt == 60) {
					throw e;
				}
				Thread.sleep(3000);
			}
		}
		try {
			// The body of the logged-in reply is the name part of the tar, NXSA_<body>.tar.
			Reply reply = post("/servlet/shopping-basket", basket, carolCookie());
			assertEquals(200, reply.status);
			// Waits up to 20 s for one mail.
			assertTrue(mail.waitForIncomingEmail(20000, 1));
			MimeMessage message = mail.getReceivedMessages()[0];
			assertEquals("carol@example.org", message.getAllRecipients()[0].toString());
			String tar = "NXSA_" + reply.body + ".tar";
			assertTrue(((String) message.getContent()).contains("ftp-redirect?user=carol&file=/" + tar));
			byte[] content = Files.readAllBytes(new File(ConfigProperties.getProperty("ftp.secure.dir"), "carol/" + tar).toPath());
			// Four entries: three files of 0100000101 (PIEVLI, OIMAGE FTZ and PNG) plus the one
			// event list of 0200000201.
			assertEquals(4, tarNames(new String(content, StandardCharsets.ISO_8859_1)).size());
		} finally {
			// Stopping in finally frees port 25 even when an assertion fails.
			mail.stop();
		}
	}

	@Test
	public void ftpRedirectAsksForCredentialsAndRefusesWrongOnesAndMissingFiles() throws Exception {
		Reply anonymous = get("/servlet/ftp-redirect?file=/x.FTZ", null);
		assertEquals(401, anonymous.status);
		assertEquals("Basic realm=\"Enter Archive Username and Password\"", anonymous.header("WWW-Authenticate"));
		// A wrong password gives 401 again; right credentials for a missing file give 400.
		assertEquals(401, getWithAuthorization(base + "/servlet/ftp-redirect?file=/x.FTZ", basic("carol", "wrong")).status);
		assertEquals(400, getWithAuthorization(base + "/servlet/ftp-redirect?file=/x.FTZ", basic("carol", "carolpw")).status);
		// each of them closes its FTP connection
		for (int wait = 0; FtpStandIn.connections() > 0 && wait < 50; wait++) {
			Thread.sleep(100);
		}
		assertEquals(0, FtpStandIn.connections());
	}

	@Test
	public void ftpRedirectSendsAFileNamedWithASpaceAndFailsOnAFolder() throws Exception {
		// The file is written in the user's FTP home, and the request names it with %20 for the
		// space.
		FileUtils.write(new File(ConfigProperties.getProperty("ftp.secure.dir"), "carol/spaced/a b.txt"), "content of a b.txt", StandardCharsets.UTF_8);
		Reply reply = getWithAuthorization(base + "/servlet/ftp-redirect?file=/spaced/a%20b.txt", basic("carol", "carolpw"));
		assertEquals("content of a b.txt", reply.body);
		// The header carries the decoded name, quoted.
		assertEquals("inline; filename=\"a b.txt\"", reply.header("Content-Disposition"));
		// a folder is listed, but cannot be retrieved
		assertEquals(500, getWithAuthorization(base + "/servlet/ftp-redirect?file=/spaced", basic("carol", "carolpw")).status);
	}
}
