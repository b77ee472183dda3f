/*
 * Drives the credentials, XAT and banner servlets over HTTP and checks their status codes,
 * encrypted bodies, session cookies, database rows and the mail they send. Each test starts from a
 * rebuilt database and empty mailboxes, logs in through the credentials servlet to get a
 * JSESSIONID cookie and passes it to later requests; values the client encrypts go through enc.
 * Effects are checked with SQL through db, with GreenMail's received messages, and with the file
 * the proprietary end date calculation writes.
 */
package esac.archive.nxsa.sl.web.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.modules.cl.aio.util.Crypt;
import esac.archive.nxsa.sl.web.TestDatabase;
import esac.archive.nxsa.sl.web.WebAppTestBase;
import esac.archive.nxsa.sl.web.servlet.xat.XatServlet;
import esac.archive.nxsa.sl.web.servlet.xat.propdates.CalculatePropEndDates;
import esac.archive.nxsa.sl.web.util.ConfigProperties;
import esac.archive.nxsa.sl.web.util.Utils;
import esac.archive.nxsa.standins.SmtpStandIn;

/**
 * The credentials, XAT and banner servlets as web.xml maps them, with the parameters encrypted as the
 * client does, mail received by the SMTP stand-in, and the proprietary end date calculation run from
 * the command line.
 */
public class AccountsServletsTest extends WebAppTestBase {

	private static final String CREDENTIALS = "/servlet/credentials";
	/**
	 * Fixed absolute path where the command-line calculation writes its table; prepareCalculation
	 * deletes it first.
	 */
	private static final File OUTPUT = new File("/home/xsaops/temp/prop_dates/prop_end_dates.txt");
	private static GreenMail mail;

	@BeforeClass
	public static void startMail() {
		// One mail server serves every test of the class; resetData only empties its mailboxes.
		mail = SmtpStandIn.start();
	}

	@AfterClass
	public static void stopMail() {
		SmtpStandIn.stop();
	}

	@Before
	public void resetData() throws Exception {
		TestDatabase.reset();
		// Purging here makes message indexes within a test count only that test's mails.
		mail.purgeEmailFromAllMailboxes();
	}

	private static String enc(String plain) throws Exception {
		// Encrypts and encodes as the client does, then URL-encodes the result so it survives as a
		// form or query parameter value.
		return URLEncoder.encode(Utils.encrytpAndEncodeData(plain), "UTF-8");
	}

	/** USER_DETAILS_XML with every field the servlets read; extra holds further tags. */
	private static String userXml(String username, String email, String town, String extra) {
		// Tests that need a password or new_password pass them as extra, which lands just before
		// the closing tag.
		return "<USER_DETAILS_XML><ldapUsername>" + username + "</ldapUsername><oldUsername/><name>N</name><surname>S</surname><email>"
				+ email + "</email><institute/><address1/><address2/><town>" + town + "</town><state/><zipcode/><country/><phone/><fax/>"
				+ "<is_pi>false</is_pi>" + extra + "</USER_DETAILS_XML>";
	}

	private static String cookie(Reply reply) {
		// Accepts a quoted or bare JSESSIONID value and rebuilds it as JSESSIONID=value; that
		// prefix is 11 characters, hence substring(11) in the tests.
		Matcher matcher = Pattern.compile("JSESSIONID=\"?([^;\"]*)").matcher(reply.header("Set-Cookie"));
		assertTrue(matcher.find());
		return "JSESSIONID=" + matcher.group(1);
	}

	private static Reply login(String username, String password) throws Exception {
		// Only the password is encrypted; REMEMBER_ME asks for the long-lived cookie checked in
		// the login test.
		return post(CREDENTIALS, "SUBMIT=LOGIN&REMEMBER_ME=true&USERNAME=" + username + "&PASSWORD=" + enc(password), null);
	}

	private static Reply xat(String query, String cookie) throws Exception {
		// Parameters go in the query string of a POST with no body, which is how the refusal
		// warning mail gets the full query.
		return send("POST", "/servlet/xat?" + query, null, null, cookie);
	}

	private static Object db(String query) throws Exception {
		return TestDatabase.value(query);
	}

	// ------------------------------------------------------------------ credentials

	@Test
	public void checkAnswersGuestOrTheUsersDetailsAndLogsTheAccess() throws Exception {
		// Without a cookie the check answers 806 as guest; after a login it answers 805 with the
		// user's details encrypted and records one ARCHIVE_ACCESS action.
		assertEquals(806, get(CREDENTIALS + "?SUBMIT=CHECK", null).status);
		Reply check = get(CREDENTIALS + "?SUBMIT=CHECK", cookie(login("alice", "alicepw")));
		assertEquals(805, check.status);
		assertTrue(Utils.decodeAndDecryptData(check.body).contains("<email>alice@example.org</email>"));
		assertEquals(1L, db("SELECT count(*) FROM user_action WHERE user_name = 'alice' AND action = 'ARCHIVE_ACCESS'"));
	}

	@Test
	public void loginSetsARememberedCookieAndWrongPasswordIsRefused() throws Exception {
		Reply login = login("alice", "alicepw");
		assertEquals(800, login.status);
		// 1209600 seconds is 14 days of 86400 seconds.
		assertTrue(login.header("Set-Cookie").contains("Max-Age=1209600"));
		// the cookie holds the stored form of the password, not the password
		assertTrue(new Crypt().decrypt(cookie(login).substring(11)).startsWith("alice|" + UserTO.encrypt("alicepw") + "|"));
		assertNotNull(db("SELECT last_login FROM nxsa_user WHERE user_name = 'alice'"));
		assertEquals(810, login("alice", "wrong").status);
		// a password the server cannot decrypt is an error of the server's, not a wrong password
		assertEquals(500, post(CREDENTIALS, "SUBMIT=LOGIN&USERNAME=alice&PASSWORD=abc", null).status);
	}

	@Test
	public void logoutGivesTheGuestCookieAndIsStored() throws Exception {
		Reply logout = post(CREDENTIALS, "SUBMIT=LOGOUT", cookie(login("alice", "alicepw")));
		assertEquals(801, logout.status);
		// After logout the cookie carries the guest user and the stored form of the guest
		// password, in the same user|password| layout as after login.
		assertTrue(new Crypt().decrypt(cookie(logout).substring(11)).startsWith("guest|" + UserTO.encrypt("guest") + "|"));
		assertNotNull(db("SELECT last_logout FROM nxsa_user WHERE user_name = 'alice'"));
	}

	@Test
	public void registerStoresTheUserAndRefusesATakenName() throws Exception {
		String body = "SUBMIT=REGISTER&USER_DETAILS_XML=" + enc(userXml("bob", "bob@example.org", "Madrid", "<password>bobpw</password>"));
		Reply register = post(CREDENTIALS, body, null);
		assertEquals(821, register.status);
		// Registering logs the new user in: 821 comes with a cookie for that user, and the stored
		// password is UserTO.encrypt of the plain one.
		assertTrue(new Crypt().decrypt(cookie(register).substring(11)).startsWith("bob|"));
		assertEquals(UserTO.encrypt("bobpw"), db("SELECT password FROM nxsa_user WHERE user_name = 'bob'"));
		assertEquals(800, login("bob", "bobpw").status);
		// The same body again finds the name taken and answers 822.
		assertEquals(822, post(CREDENTIALS, body, null).status);
	}

	@Test
	public void forgottenPasswordMailsALinkThatMailsANewPasswordThatLogsIn() throws Exception {
		String request = "SUBMIT=FORGOTTEN_PASSWORD&USERNAME_FORGOTTEN_PASSWORD=" + enc("alice");
		assertEquals(830, post(CREDENTIALS, request, null).status);
		// a wrong token changes nothing and mails a new link
		assertEquals(830, post(CREDENTIALS, request + "&TOKEN=wrong", null).status);
		// The old password still logs in, so neither request changed it.
		assertEquals(800, login("alice", "alicepw").status);
		MimeMessage[] messages = mail.getReceivedMessages();
		// Mails 0 and 1 are the links sent by the two requests; the link in mail 1 is followed
		// below, cut to its path from /servlet/ so the request goes to base.
		assertEquals(2, messages.length);
		assertEquals("alice@example.org", messages[1].getAllRecipients()[0].toString());
		String link = GreenMailUtil.getBody(messages[1]).trim();
		assertEquals(830, get(link.substring(link.indexOf("/servlet/")), null).status);
		// Following the link answers 830 and sends a third mail, index 2; "New password is " is 16
		// characters, so substring(16) is the password itself.
		String body = GreenMailUtil.getBody(mail.getReceivedMessages()[2]).trim();
		assertTrue(body.startsWith("New password is "));
		assertEquals(800, login("alice", body.substring(16)).status);
		assertEquals(810, login("alice", "alicepw").status);
		// An unknown user name answers 831.
		assertEquals(831, post(CREDENTIALS, "SUBMIT=FORGOTTEN_PASSWORD&USERNAME_FORGOTTEN_PASSWORD=" + enc("nobody"), null).status);
	}

	@Test
	public void updateUserDetailsStoresThemAndNeedsALogin() throws Exception {
		String body = "SUBMIT=UPDATE_USER_DETAILS&USER_DETAILS_XML=" + enc(userXml("alice", "alice@new.example.org", "Madrid", ""));
		Reply update = post(CREDENTIALS, body, cookie(login("alice", "alicepw")));
		// 819 comes with the updated details, encrypted, in the body.
		assertEquals(819, update.status);
		assertTrue(Utils.decodeAndDecryptData(update.body).contains("<town>Madrid</town>"));
		assertEquals("alice@new.example.org", db("SELECT email FROM nxsa_user WHERE user_name = 'alice'"));
		// The same update without a session cookie is refused with 815.
		assertEquals(815, post(CREDENTIALS, body, null).status);
	}

	@Test
	public void updatePasswordChecksTheCurrentOne() throws Exception {
		String session = cookie(login("alice", "alicepw"));
		String wrong = userXml("alice", "", "", "<password>wrong</password><new_password>x</new_password>");
		// The current password inside the XML must match: 841 when it does not, 840 with the new
		// password in force when it does.
		assertEquals(841, post(CREDENTIALS, "SUBMIT=UPDATE_PASSWORD&USER_DETAILS_XML=" + enc(wrong), session).status);
		String right = userXml("alice", "", "", "<password>alicepw</password><new_password>newpw</new_password>");
		assertEquals(840, post(CREDENTIALS, "SUBMIT=UPDATE_PASSWORD&USER_DETAILS_XML=" + enc(right), session).status);
		assertEquals(800, login("alice", "newpw").status);
	}

	@Test
	public void hasAccessToPublicAndGrantedObservationsOnly() throws Exception {
		// A public observation answers 850 to anyone; a restricted one answers 850 only to the
		// user granted it and 851 to another user or a guest.
		assertEquals(850, get(CREDENTIALS + "?SUBMIT=HAS_ACCESS&OBSERVATION_ID=0100000101", null).status);
		String carol = cookie(login("carol", "carolpw"));
		assertEquals(850, get(CREDENTIALS + "?SUBMIT=HAS_ACCESS&OBSERVATION_ID=0200000201", carol).status);
		assertEquals(851, get(CREDENTIALS + "?SUBMIT=HAS_ACCESS&OBSERVATION_ID=0200000201", cookie(login("alice", "alicepw"))).status);
		assertEquals(851, get(CREDENTIALS + "?SUBMIT=HAS_ACCESS&OBSERVATION_ID=0200000201", null).status);
	}

	@Test
	public void isXatAdminAnswersForAdminsOnly() throws Exception {
		// 860 for an admin, 861 for a user without XAT rights.
		assertEquals(860, post(CREDENTIALS, "SUBMIT=IS_XAT_ADMIN", cookie(login("admin", "adminpw"))).status);
		assertEquals(861, post(CREDENTIALS, "SUBMIT=IS_XAT_ADMIN", cookie(login("alice", "alicepw"))).status);
	}

	// ------------------------------------------------------------------ XAT

	@Test
	public void xatGrantsQueriesAndRevokesObservationAccess() throws Exception {
		String admin = cookie(login("admin", "adminpw"));
		// 900 grants, 904 answers the query with one user name per line, 902 revokes; the empty
		// table afterwards also shows the test data has no access rows of its own.
		assertEquals(900, xat("XAT_ACTION=GRANT_OBSERVATION_ACCESS_TO_USER&USERNAME=alice&OBSERVATION_ID=0200000401", admin).status);
		Reply query = xat("XAT_ACTION=QUERY_OBSERVATION_ACCESS_BY_OBS_ID&OBSERVATION_ID=0200000401", admin);
		assertEquals(904, query.status);
		assertEquals("alice\n", query.body);
		assertEquals(902, xat("XAT_ACTION=REVOKE_OBSERVATION_ACCESS_TO_USER&USERNAME=alice&OBSERVATION_ID=0200000401", admin).status);
		assertEquals(0L, db("SELECT count(*) FROM observation_access"));
	}

	@Test
	public void xatRunsTheProprietaryDatesCalculation() throws Exception {
		prepareCalculation();
		Reply run = xat("XAT_ACTION=RUN_PROPRIETARY_DATES_CALCULATION", cookie(login("admin", "adminpw")));
		assertEquals(910, run.status);
		String[] lines = run.body.split("\n");
		assertEquals(4, lines.length);
		// Four rows come back, one per observation of the calculation data, the calibration one
		// last with its reason in the final column.
		assertTrue(lines[0].startsWith("500\t0100000501\t0100000501\tGO\tGO field\t2000\t2020/03/02\t2020/03/06\t2100/01/01\t2021/03/06\t3\t"));
		// an observation without PPS ingestion date: its OTAC is dated by the others, or by none
		assertTrue(lines[1].startsWith("501\t0100000601\t0100000501\tGO\tGO field 2\t1000\t2020/03/02\tnull\t2100/01/01\t2021/03/06\t3\t"));
		assertTrue(lines[2].startsWith("502\t0100000701\t0100000701\tGO\tGO field 3\t1000\t2020/03/02\tnull\t2100/01/01\tnull\t-\t"));
		assertEquals("400\t0200000401\t0200000401\tCalibration\tCal field\t1000\t2020/01/02\tnull\t2100/01/01\t2020/01/02\t1\t"
				+ "Proposal Type = 'Calibration'", lines[3]);
	}

	@Test
	public void calculationRunsFromTheCommandLineAndMailsItsTable() throws Exception {
		prepareCalculation();
		// main takes no arguments, writes the table to OUTPUT and mails it; the test then waits up
		// to 5000 ms for that mail.
		CalculatePropEndDates.main(new String[0]);
		String table = new String(Files.readAllBytes(OUTPUT.toPath()), StandardCharsets.UTF_8);
		assertTrue(table.contains("0100000501\t0100000501\tGO\tGO field\t2000\t2020/03/02\t2020/03/06\t2100/01/01\t2021/03/06\t3\t"));
		assertTrue(mail.waitForIncomingEmail(5000, 1));
		assertEquals("Results table after Prop.End date Calculator run", mail.getReceivedMessages()[0].getSubject());
	}

	private static void prepareCalculation() throws Exception {
		// Adds the calculation's observations, writes the status file at the configured path with
		// two success lines, and deletes any old OUTPUT so only this run's table can be read.
		TestDatabase.execute("src/test/resources/xat-calculation.sql");
		File status = new File(ConfigProperties.getProperty("xat.obs.status.file.path"));
		status.getParentFile().mkdirs();
		Files.write(status.toPath(), "  05010000 GO field / success\n  07010000 GO field 3 / success\n".getBytes(StandardCharsets.UTF_8));
		OUTPUT.getParentFile().mkdirs();
		OUTPUT.delete();
	}

	@Test
	public void xatUpdatesProprietaryEndDatesInABatch() throws Exception {
		String batch = "<observation_list><observation><observation_id>0200000401</observation_id><prop_end_date>2030-05-01</prop_end_date>"
				+ "</observation></observation_list>";
		// 914 for the batch; 1903824000000 ms is 22035 days of 86400000 ms, the batch's date at
		// UTC midnight.
		assertEquals(914, xat("XAT_ACTION=UPDATE_PROP_END_DATE_BATCH&OBSERVATION_BATCH_XML=" + enc(batch), cookie(login("admin", "adminpw"))).status);
		assertEquals(1903824000000L, ((Date) db("SELECT proprietary_end_date FROM observation WHERE observation_id = '0200000401'")).getTime());
	}

	@Test
	public void xatListsTheUsersMatchingAFilter() throws Exception {
		// Blank name, surname a and a partial email value with EXACT_MATCH=false: the admin and
		// one user match, the third user does not.
		String filter = userXml("", "example.org", "", "").replace("<surname>S</surname>", "<surname>a</surname>").replace("<name>N</name>", "<name/>");
		Reply list = xat("XAT_ACTION=QUERY_USER_LIST_BY_FILTER&EXACT_MATCH=false&USER_DETAILS_XML=" + enc(filter), cookie(login("admin", "adminpw")));
		assertEquals(916, list.status);
		// the list goes out encrypted, as the filter came in
		String users = Utils.decodeAndDecryptData(list.body);
		assertTrue(users.startsWith("<?xml") && users.contains("<user_list>"));
		assertTrue(users.contains("<ldapUsername>admin</ldapUsername>") && users.contains("<ldapUsername>alice</ldapUsername>"));
		assertTrue(!users.contains("<ldapUsername>carol</ldapUsername>"));
	}

	@Test
	public void xatUpdatesUserDetailsAndAddsProposals() throws Exception {
		String admin = cookie(login("admin", "adminpw"));
		String details = "XAT_ACTION=XAT_UPDATE_USER_DETAILS&USER_DETAILS_XML=" + enc(userXml("alice", "a@x.org", "Paris", ""));
		// The appender sits on the XatServlet logger of the test's own classes, which the webapp
		// shares under parent-first loading; it is removed right after the one request so later
		// tests log as before.
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		Logger.getLogger(XatServlet.class).addAppender(appender);
		assertEquals(918, xat(details, admin).status);
		Logger.getLogger(XatServlet.class).removeAppender(appender);
		// the decrypted details stay out of the INFO log
		assertTrue(log.toString().contains("User Details Updated") && !log.toString().contains("a@x.org"));
		assertEquals("Paris", db("SELECT town FROM nxsa_user WHERE user_name = 'alice'"));
		// 920 adds a user-proposal row for the user.
		assertEquals(920, xat("XAT_ACTION=ADD_PROPOSAL_TO_USER&USERNAME=alice&AMS_ID=020000", admin).status);
		assertEquals(1L, db("SELECT count(*) FROM user_proposal WHERE user_name = 'alice' AND proposal_id = '020000'"));
	}

	@Test
	public void xatRefusesOthersAndWarnsTheAdmins() throws Exception {
		String query = "XAT_ACTION=GRANT_OBSERVATION_ACCESS_TO_USER&USERNAME=alice&OBSERVATION_ID=0200000401";
		// Two refused attempts, a logged-in non-admin by query string and a guest by form body;
		// neither grants anything, and each mails a warning to the configured XAT admin address.
		xat(query, cookie(login("alice", "alicepw")));
		post("/servlet/xat", query, null);
		assertEquals(0L, db("SELECT count(*) FROM observation_access"));
		assertTrue(mail.waitForIncomingEmail(5000, 2));
		MimeMessage warning = mail.getReceivedMessages()[0];
		assertEquals(ConfigProperties.getProperty("email.xat.admin"), warning.getAllRecipients()[0].toString());
		assertEquals("Warning: Non-XAT admin [alice] trying to use XAT functionality", warning.getSubject());
		assertEquals(query, GreenMailUtil.getBody(warning).trim());
		// the guest's form POST has no query string
		assertEquals("XAT_ACTION=GRANT_OBSERVATION_ACCESS_TO_USER", GreenMailUtil.getBody(mail.getReceivedMessages()[1]).trim());
	}

	// ------------------------------------------------------------------ banner

	@Test
	public void bannerIsReadByAnyoneAndSetByAnAdminOnly() throws Exception {
		String admin = cookie(login("admin", "adminpw"));
		// The admin's POST sets the text and answers 200; a GET of the banner then returns it to
		// anyone.
		assertEquals(200, post("/servlet/banner", "newText=Maintenance%20today", admin).status);
		assertEquals("Maintenance today", get("/servlet/banner", null).body);
		// a link followed by the admin's browser changes nothing
		assertEquals("Maintenance today", get("/servlet/banner?newText=Hacked", admin).body);
		// A non-admin's POST answers with the current text and leaves it unchanged.
		assertEquals("Maintenance today", post("/servlet/banner", "newText=Hacked", cookie(login("alice", "alicepw"))).body);
		assertEquals("Maintenance today", get("/servlet/banner?newText=Hacked", null).body);
	}
}
