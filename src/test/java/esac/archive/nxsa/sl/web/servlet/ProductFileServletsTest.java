/*
 * Writes product files under the configured directories once before the class, then drives the
 * background-rate, JS9 image-URL and quality-report servlets against them. writeProducts first
 * deletes the observation directories, so files left by earlier runs cannot change the counts. It
 * then creates two EPIC background FITS files, a set of empty files whose names alone matter, a
 * quality report and a screening message. refused checks the error path of all three servlets:
 * status 500 and a body containing the expected message.
 */
package esac.archive.nxsa.sl.web.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.nxsa.sl.web.TestDatabase;
import esac.archive.nxsa.sl.web.WebAppTestBase;
import esac.archive.nxsa.sl.web.util.ConfigProperties;
import esac.archive.nxsa.sl.web.util.UserUtils;
import esac.archive.nxsa.xingest.ingestor.pps.fits.FitsTestFiles;

/** ReadFitsBackgroundServlet, GetJS9VisibleUrlsServlet and QualityReportServlet as web.xml maps them. */
public class ProductFileServletsTest extends WebAppTestBase {

	/**
	 * The directory roots come from ConfigProperties, so the files land under the configured
	 * paths.
	 */
	private static final String PPS = ConfigProperties.getProperty("pps.dir");
	private static final String MTPPS = ConfigProperties.getProperty("mtpps.dir");
	private static final String QUALITY = ConfigProperties.getProperty("quality.reports.dir");

	@BeforeClass
	public static void writeProducts() throws Exception {
		TestDatabase.reset();
		for (String dir : new String[] {PPS + "/0100/0100000101", PPS + "/0200/0200000201", PPS + "/0300/0100000301", MTPPS + "/0100/0100000101"}) {
			FileUtils.deleteDirectory(new File(dir));
		}
		String obs = PPS + "/0100/0100000101/";
		new File(obs + "PN").mkdirs();
		// The three rows of time, rate and a third value are written out of time order, with a NaN
		// rate at time 200. This exercises both the sorting and the missing-rate output; 0.4 is
		// the threshold the servlet later reports.
		FitsTestFiles.writeEpicFbkt(new File(obs + "PN/P0100000101PNS001FBKTSR0000.FTZ"), 0.4, null,
				new double[][] {{300, 0.5, 0.1}, {100, 0.25, 0.05}, {200, Double.NaN, 0.07}});
		new File(PPS + "/0200/0200000201/PN").mkdirs();
		FitsTestFiles.writeEpicFbkt(new File(PPS + "/0200/0200000201/PN/P0200000201PNS001FBKTSR0000.FTZ"), 0.3, null,
				new double[][] {{1, 1, 1}});
		// Only the file names matter to the JS9 listing, so empty files suffice. PNS001 and PNU002
		// give two PN exposures, and the last file sits under the moving-target directory.
		touch(obs + "EP/P0100000101EPX000OIMAGE8000.FTZ", obs + "PN/P0100000101PNS001PIEVLI0000.FTZ",
				obs + "PN/P0100000101PNU002PIEVLI0000.FTZ", obs + "M1/P0100000101M1S002MIEVLI0000.FTZ",
				obs + "OM/P0100000101OMX000FSIMAGV000.FTZ", MTPPS + "/0100/0100000101/EP/P0100000101EPX000OIMAGE8000.FTZ");
		// The report file is named by revolution and observation id. The request for 0100000101
		// passes no REV, so that revolution must come from the database.
		FileUtils.write(new File(QUALITY, "0100_0100000101.asc"), "Report of 0100000101\n", StandardCharsets.UTF_8);
		// 0100000301 has no report file, only a screening message. The servlet answers from the
		// 'Data Product Screening Report' line on and drops the header line before it.
		FileUtils.write(new File(PPS + "/0300/0100000301/PP/PP0100000301PPSMSG000_0.ASC"),
				"header\nData Product Screening Report\nall fine\n", StandardCharsets.UTF_8);
	}

	private static void touch(String... paths) throws Exception {
		for (String path : paths) {
			FileUtils.touch(new File(path));
		}
	}

	@Test
	public void backgroundRowsComeInTimeOrderWithTheThreshold() throws Exception {
		Reply reply = get("/servlet/fits-background?OBSERVATION_ID=0100000101&INST=EPN", null);
		assertEquals(200, reply.status);
		JSONObject json = new JSONObject(reply.body);
		JSONArray data = json.getJSONArray("data");
		assertEquals(3, data.length());
		// Rows come back sorted by time as 100, 200, 300, although they were written as 300, 100,
		// 200. The NaN rate at 200 becomes '-'.
		assertEquals("100.0", data.getJSONObject(0).getString("time"));
		assertEquals("0.25", data.getJSONObject(0).getString("rate"));
		assertEquals("200.0", data.getJSONObject(1).getString("time"));
		assertEquals("-", data.getJSONObject(1).getString("rate"));
		assertEquals("300.0", data.getJSONObject(2).getString("time"));
		assertEquals("0.4", json.getString("threshold"));
	}

	@Test
	public void js9UrlsListThePpsThenTheMovingTargetImages() throws Exception {
		Reply reply = get("/servlet/js9-urls?OBSERVATION_ID=0100000101&REV=100", null);
		assertEquals(200, reply.status);
		JSONArray data = new JSONObject(reply.body).getJSONArray("data");
		String prefix = "obsno=0100000101&name=";
		assertEquals(6, data.length());
		// The PPS OIMAGE comes first and the MT_PPS OIMAGE last. Only the two PN entries between
		// them are compared as a set, since their order is not fixed.
		assertEquals(prefix + "OIMAGE&level=PPS&extension=FTZ", data.get(0));
		// two PN exposures: one URL each, with its exposure number
		assertEquals(new HashSet<Object>(Arrays.asList(prefix + "PIEVLI&level=PPS&extension=FTZ&expno=001",
				prefix + "PIEVLI&level=PPS&extension=FTZ&expno=002")), new HashSet<Object>(Arrays.asList(data.get(1), data.get(2))));
		assertEquals(prefix + "MIEVLI&instname=M1&level=PPS&extension=FTZ", data.get(3));
		assertEquals(prefix + "SIMAGV&level=PPS&expflag=X&extension=FTZ", data.get(4));
		assertEquals(prefix + "OIMAGE&level=MT_PPS&extension=FTZ", data.get(5));
	}

	@Test
	public void js9UrlsOfRequestsAtOnceStayApart() throws Exception {
		List<Callable<String>> requests = new ArrayList<Callable<String>>();
		// Eighty concurrent requests alternate between an observation with six images and one with
		// none, so any state leaking between requests would change the counts.
		for (int i = 0; i < 80; i++) {
			String query = i % 2 == 0 ? "OBSERVATION_ID=0100000101&REV=100" : "OBSERVATION_ID=0200000201&REV=200";
			requests.add(() -> get("/servlet/js9-urls?" + query, null).body);
		}
		List<String> bodies = concurrently(requests);
		for (int i = 0; i < bodies.size(); i++) {
			// 0200000201 has only a background file, and its listing comes back empty.
			assertEquals(bodies.get(i), i % 2 == 0 ? 6 : 0, new JSONObject(bodies.get(i)).getJSONArray("data").length());
		}
	}

	@Test
	public void qualityReportThenScreeningMessageThenNoReport() throws Exception {
		// no REV: the revolution comes from the database
		assertEquals("Report of 0100000101", get("/servlet/quality-report?OBSERVATION_ID=0100000101", null).body.trim());
		assertEquals("Data Product Screening Report\nall fine", get("/servlet/quality-report?OBSERVATION_ID=0100000301", null).body.replace("\r", "").trim());
		// REV 0200 matches no report or screening file, so the servlet answers with this plain
		// message.
		assertEquals("Quality Report does not exist for this observation",
				get("/servlet/quality-report?OBSERVATION_ID=0200000201&REV=0200", null).body.trim());
	}

	@Test
	public void backgroundRefusesBadParametersMissingFilesAndProprietaryData() throws Exception {
		// Eight digits fail the ten-character length check.
		refused("/servlet/fits-background?OBSERVATION_ID=01000001&INST=EPN", null, "Lenght should be 10");
		refused("/servlet/fits-background?OBSERVATION_ID=0100000101&INST=RGS1", null, "Valid values [EPN|EMOS1|EMOS2]");
		// EMOS1 is an accepted instrument, but no background file was written for it.
		refused("/servlet/fits-background?OBSERVATION_ID=0100000101&INST=EMOS1", null, "Fits could not be found");
		// A logged-in, non-guest session cookie; the user behind it is refused observation
		// 0200000201.
		String alice = "JSESSIONID=" + UserUtils.createUserCookie("alice", UserTO.encrypt("alicepw"), Boolean.FALSE).getValue();
		refused("/servlet/fits-background?OBSERVATION_ID=0200000201&INST=EPN", alice,
				"User alice is not authorized to access to the Observation 0200000201");
	}

	@Test
	public void js9AndQualityReportRefuseBadOrUnsafeParameters() throws Exception {
		refused("/servlet/js9-urls?OBSERVATION_ID=010000010&REV=100", null, "Lenght should be 10");
		// An encoded ../ in the id is refused as an invalid parameter, and so is a five-digit
		// revolution.
		refused("/servlet/js9-urls?OBSERVATION_ID=..%2F0100000&REV=100", null, "Invalid input parameter 'OBSERVATION_ID'");
		refused("/servlet/js9-urls?OBSERVATION_ID=0100000101&REV=10000", null, "Invalid input parameter 'REV'");
		refused("/servlet/quality-report", null, "Param [OBSERVATION_ID] must be specified");
		refused("/servlet/quality-report?OBSERVATION_ID=0100000101&REV=..%2F..", null, "is not valid");
	}

	private static void refused(String path, String cookie, String message) throws Exception {
		Reply reply = get(path, cookie);
		assertEquals(path, 500, reply.status);
		// &apos; is turned back into a quote so that messages containing quotes can be found in an
		// escaped body.
		assertTrue(path + ": " + reply.body, reply.body.replace("&apos;", "'").contains(message));
	}
}
