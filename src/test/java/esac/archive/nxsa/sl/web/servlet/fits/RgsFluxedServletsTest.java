/*
 * Tests the rgs-fluxed and rgs-fluxed-average servlets over HTTP. writeSpectra writes three gzip
 * FITS spectra under pps.dir, as (channel, flux, error) rows: two sources for observation
 * 0100000101 and one for the proprietary 0200000201. Tests parse the JSON replies. The refused
 * helper checks that bad input and forbidden data come back as status 500 with a given message.
 */
package esac.archive.nxsa.sl.web.servlet.fits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import esac.archive.nxsa.sl.web.TestDatabase;
import esac.archive.nxsa.sl.web.WebAppTestBase;
import esac.archive.nxsa.sl.web.util.ConfigProperties;
import esac.archive.nxsa.xingest.ingestor.pps.fits.FitsTestFiles;

/** ReadFitsRgsFluxedServlet and AverageFitsRgsFluxedServlet as web.xml maps them. */
public class RgsFluxedServletsTest extends WebAppTestBase {

	/**
	 * Read once, when the class loads.
	 */
	private static final String PPS = ConfigProperties.getProperty("pps.dir");
	/**
	 * Credentials passed as query parameters, which open the proprietary observation to the
	 * average requests.
	 */
	private static final String CAROL = "&USERNAME=carol&PASSWORD=carolpw";

	@BeforeClass
	public static void writeSpectra() throws Exception {
		TestDatabase.reset();
		// Emptying the RG folders leaves exactly the spectra written below, so row counts and
		// averages are predictable.
		FileUtils.deleteDirectory(new File(PPS + "/0100/0100000101/RG"));
		FileUtils.deleteDirectory(new File(PPS + "/0200/0200000201/RG"));
		new File(PPS + "/0100/0100000101/RG").mkdirs();
		new File(PPS + "/0200/0200000201/RG").mkdirs();
		// Rows are unsorted and hold one NaN flux (channel 11) and one NaN error (channel 13).
		FitsTestFiles.writeRgsFluxed(new File(PPS + "/0100/0100000101/RG/P0100000101RGX000FLUXED1003.FTZ"),
				new float[][] {{12.5f, 2, 0.3f}, {10, 1, 0.3f}, {11, Float.NaN, 0.1f}, {13, 3, Float.NaN}});
		FitsTestFiles.writeRgsFluxed(new File(PPS + "/0100/0100000101/RG/P0100000101RGX000FLUXED100A.FTZ"), new float[][] {{10, 5, 1}});
		FitsTestFiles.writeRgsFluxed(new File(PPS + "/0200/0200000201/RG/P0200000201RGX000FLUXED1003.FTZ"), new float[][] {{10, 3, 0.4f}});
	}

	@Test
	public void spectrumComesInChannelOrderWithItsSourceAndCoordinates() throws Exception {
		Reply reply = get("/servlet/rgs-fluxed?OBSERVATION_ID=0100000101&OBS_IMAGE_TYPE=OBS_RGS_FLUXED", null);
		assertEquals(200, reply.status);
		JSONObject json = new JSONObject(reply.body);
		JSONArray data = json.getJSONArray("data");
		// channel 11 has no flux
		assertEquals(3, data.length());
		// Sorted by channel: 10, 12.5, 13; channel 13's NaN error is shown as "-".
		assertEquals("10.0", data.getJSONObject(0).getString("channel"));
		assertEquals("12.5", data.getJSONObject(1).getString("channel"));
		assertEquals("-", data.getJSONObject(2).getString("error"));
		// The source id matches the last three characters of the file name before the extension
		// (1003 gives 003, 100A gives 00A).
		assertEquals("003", json.getString("sourceId"));
		// The files hold no coordinates. 83.6331° / 15 = 5.57554 h, which is 5h 34m 31.94s.
		assertEquals("83.6331", json.getString("ra"));
		assertEquals("05h 34m 31.94s", json.getString("raSexag"));
		assertEquals("+22° 00' 52.2\"", json.getString("decSexag"));
		// the second spectrum of the observation is its next source
		assertEquals("00A", new JSONObject(get("/servlet/rgs-fluxed?OBSERVATION_ID=0100000101&OBS_IMAGE_TYPE=OBS_RGS_FLUXED_2", null).body)
				.getString("sourceId"));
	}

	@Test
	public void averageOfTheSpectraInTheTarAndOfTheSelectedOnes() throws Exception {
		String query = "/servlet/rgs-fluxed-average?OBSERVATION_ID=0100000101&OBSERVATION_ID=0200000201&OBS_IMAGE_TYPE=OBS_RGS_FLUXED" + CAROL;
		JSONObject json = new JSONObject(get(query + "&SHOW_SPECTRA=ALL", null).body);
		JSONObject channel10 = json.getJSONArray("data").getJSONObject(0);
		// Only the two *1003 spectra are averaged for this image type: flux (1 + 3) / 2 = 2, with
		// the 00A spectrum left out.
		assertEquals(2.0, channel10.getDouble("flux"), 1e-6);
		// errors: the root of the mean square
		assertEquals(Math.sqrt((0.09 + 0.16) / 2), channel10.getDouble("error"), 1e-6);
		assertEquals(2, json.getString("observationId").split(",").length);
		assertEquals("false,false", json.getString("isMovingTarget"));
		// The pattern selects only the 0200000201 spectrum of source 003, so the average is its
		// own flux, 3.
		json = new JSONObject(get(query + "&SHOW_SPECTRA=*0200000201*003*", null).body);
		assertEquals(3.0, json.getJSONArray("data").getJSONObject(0).getDouble("flux"), 1e-6);
		assertEquals("0200000201", json.getString("observationId"));
		assertEquals("-40.5547", json.getString("dec"));
		// an item is text with '*' as its only wildcard: its '(' matches no path
		json = new JSONObject(get(query + "&SHOW_SPECTRA=*0200000201*003*,*0100000101*(*", null).body);
		assertEquals("0200000201", json.getString("observationId"));
	}

	@Test
	public void badParametersAndProprietaryDataAreRefused() throws Exception {
		// In order: an 8-digit id, a wrong image type and a guest asking for proprietary data;
		// then for the average, a missing SHOW_SPECTRA, a bad second id and an unknown _4 image
		// type.
		refused("/servlet/rgs-fluxed?OBSERVATION_ID=01000001&OBS_IMAGE_TYPE=OBS_RGS_FLUXED", "Lenght should be 10");
		refused("/servlet/rgs-fluxed?OBSERVATION_ID=0100000101&OBS_IMAGE_TYPE=OBS_EPIC", "Invalid input parameter 'OBS_IMAGE_TYPE'");
		refused("/servlet/rgs-fluxed?OBSERVATION_ID=0200000201&OBS_IMAGE_TYPE=OBS_RGS_FLUXED", "User guest has no access to observation 0200000201");
		String average = "/servlet/rgs-fluxed-average?OBSERVATION_ID=0100000101&OBS_IMAGE_TYPE=OBS_RGS_FLUXED";
		refused(average, "Invalid input parameter 'SHOW_SPECTRA'");
		refused(average + "&OBSERVATION_ID=01000001&SHOW_SPECTRA=ALL", "Lenght should be 10");
		refused(average + "_4&SHOW_SPECTRA=ALL", "Invalid input parameter 'OBS_IMAGE_TYPE'");
	}

	private static void refused(String path, String message) throws Exception {
		Reply reply = get(path, null);
		assertEquals(path, 500, reply.status);
		// The message may arrive with its apostrophes escaped as &apos;, so they are put back
		// before the check.
		assertTrue(path + ": " + reply.body, reply.body.replace("&apos;", "'").contains(message));
	}
}
