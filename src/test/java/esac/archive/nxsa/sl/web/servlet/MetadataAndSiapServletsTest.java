/*
 * Drives the metadata, save-as and SIAP servlets over HTTP against the test database and checks
 * their answers by content. Two helpers build every request. query turns flat name, value pairs
 * into a URL-encoded GET of /servlet/<name> and returns the body. observationsWhere wraps a WHERE
 * clause into a CSV observations query ordered by observation id and strips the header, so an
 * assertion compares only ids, one per line. The expected ids rely on the rows that
 * TestDatabase.reset loads once before the class, such as the three observations whose target
 * starts with Crab.
 */
package esac.archive.nxsa.sl.web.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;

import esac.archive.nxsa.sl.web.TestDatabase;
import esac.archive.nxsa.sl.web.WebAppTestBase;

/**
 * The metadata, save-as and SIAP servlets as web.xml maps them, against the test database: each job,
 * the ADQL translation of each construct (checked by the rows that come back), the last page of a
 * streamed format and the SIAP refusals.
 */
public class MetadataAndSiapServletsTest extends WebAppTestBase {

	/**
	 * Qualified column name, used both inside queries and as the CSV header line that
	 * observationsWhere removes.
	 */
	private static final String OBS_ID = "OBSERVATION.OBSERVATION_ID";

	@BeforeClass
	public static void resetDatabase() throws Exception {
		// Runs once before any test, so every expected id below matches the rows just loaded.
		TestDatabase.reset();
	}

	/** A GET of the servlet with these name, value pairs (URL-encoded here). */
	private static String query(String servlet, String... pairs) throws Exception {
		StringBuilder path = new StringBuilder("/servlet/" + servlet);
		// Pairs arrive as flat name, value arguments, so i steps by two and the count must be
		// even. The first pair opens the query string with '?' and later ones add '&'. Only values
		// are encoded, so names must already be URL-safe.
		for (int i = 0; i < pairs.length; i += 2) {
			path.append(i == 0 ? '?' : '&').append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		}
		// The second argument is the cookie, so null sends the request without a session, as the
		// guest.
		return get(path.toString(), null).body;
	}

	/** The CSV rows of an observations query with this WHERE clause, ordered by observation. */
	private static String observationsWhere(String where) throws Exception {
		// The CSV header is the column name plus a newline. Removing it leaves only data rows, or
		// the error text when the query fails, which the error test then matches with startsWith.
		return query("metadata-observations", "QUERY", "SELECT " + OBS_ID + " FROM T WHERE " + where + " ORDER BY " + OBS_ID,
				"RESOURCE_CLASS", "OBSERVATION", "RETURN_TYPE", "CSV").replace(OBS_ID + "\n", "");
	}

	@Test
	public void observationsAnswerPageOneAsJsonWithTheTotal() throws Exception {
		String json = query("metadata-observations", "QUERY", "SELECT " + OBS_ID + ", OBSERVATION.TARGET FROM T WHERE "
				+ "OBSERVATION.TARGET LIKE 'Crab%' ORDER BY " + OBS_ID + " DESC", "RESOURCE_CLASS", "OBSERVATION", "PAGE_SIZE", "2");
		// PAGE_SIZE 2 returns only the first page, yet total still counts all three matching rows.
		// DESC puts 0100000331 before 0100000301 and leaves 0100000101 for a later page.
		assertTrue(json, json.startsWith("{\"total\":3,"));
		assertTrue(json.indexOf("0100000331") < json.indexOf("0100000301"));
		assertFalse(json.contains("0100000101"));
	}

	@Test
	public void streamedFormatsWriteEveryPageIntoOneDocument() throws Exception {
		// 3 rows: a page size that divides the count and two that do not
		for (String pageSize : new String[] { "1", "2", "3" }) {
			String votable = query("metadata-observations", "QUERY", "SELECT " + OBS_ID + " FROM T WHERE OBSERVATION.TARGET LIKE 'Crab%'",
					"RESOURCE_CLASS", "OBSERVATION", "RETURN_TYPE", "VOTABLE", "PAGE_SIZE", pageSize);
			// split yields one more piece than there are separators, so subtracting 1 counts the
			// <TR> rows. Exactly one TABLE and one closing VOTABLE show that the pages were merged
			// into one document, not written as separate documents.
			assertEquals(votable, 3, votable.split("<TR>").length - 1);
			assertEquals(1, votable.split("<TABLE>").length - 1);
			assertEquals(1, votable.split("</VOTABLE>").length - 1);
		}
		String ascii = query("metadata-observations", "QUERY", "SELECT " + OBS_ID + " FROM T WHERE OBSERVATION.TARGET LIKE 'Crab%'",
				"RESOURCE_CLASS", "OBSERVATION", "RETURN_TYPE", "ASCII", "PAGE_SIZE", "2");
		// ASCII output over two pages of the three rows gives five non-blank lines after trim;
		// only the count is fixed, not which lines are headers.
		assertEquals(ascii, 5, ascii.trim().split("\n").length);
	}

	@Test
	public void aMosaicBringsItsParent() throws Exception {
		// Asking for the single id 0100000331 also returns 0100000301, so the servlet adds that
		// related observation to the match.
		assertEquals("0100000301\n0100000331\n", observationsWhere(OBS_ID + " = '0100000331'"));
	}

	@Test
	public void unitsChangeTheCoordinatesAndDistances() throws Exception {
		String csv = query("metadata-observations", "QUERY", "SELECT OBSERVATION.RA_NOM, OBSERVATION.OBSERVATION_DISTANCE_EQUATORIAL('ICRS',83.63,22.01)"
				+ " FROM T WHERE " + OBS_ID + " = '0100000101'", "RESOURCE_CLASS", "OBSERVATION", "RETURN_TYPE", "CSV",
				"COORD_UNITS", "DECIMAL_DEG", "DISTANCE_UNITS", "ARC_SEC");
		// DECIMAL_DEG writes RA_NOM as 83.6325 and ARC_SEC gives the distance to the given
		// position as 18. The row comes last in the CSV, after the header.
		assertTrue(csv, csv.endsWith("\n83.6325,18\n"));
		// formatting RA_NOM as text leaves the model's attribute a number for the next filter on it
		assertEquals("0100000101\n", observationsWhere("OBSERVATION.RA_NOM > 5.5 AND OBSERVATION.RA_NOM < 5.579"));
	}

	@Test
	public void proprietarySourceValuesAreHiddenFromTheGuest() throws Exception {
		String csv = query("metadata-observations", "QUERY", "SELECT EPIC_SOURCE.EPIC_SOURCE_OID, " + OBS_ID
				+ ", OBSERVATION.PROPRIETARY_END_DATE, EPIC_SOURCE.RA_OBJ FROM T WHERE EPIC_SOURCE.EPIC_SOURCE_OID >= 1 ORDER BY "
				+ OBS_ID, "RESOURCE_CLASS", "EPIC_SOURCE", "RETURN_TYPE", "CSV", "COORD_UNITS", "DECIMAL_DEG");
		assertTrue(csv, csv.contains("\n0100000101,Public data,83.63\n"));
		// 0200000201 shows '-' and 'Proprietary' in place of its end date and RA, while the public
		// 0100000101 shows 'Public data' and its RA.
		assertTrue(csv, csv.contains("\n0200000201,-,Proprietary\n"));
	}

	@Test
	public void exposuresAreThoseOfTheInstrument() throws Exception {
		// Each resource class restricts the same exposure query to one instrument's exposures,
		// listed here in id order.
		String[][] expected = { { "EPIC_EXPOSURE", "0100000101M1S002\n0100000101PNS001\n0200000201PNS001\n" },
				{ "OM_EXPOSURE", "0100000301OMS005\n" }, { "RGS_EXPOSURE", "0100000101R1S004\n" } };
		for (String[] resource : expected) {
			assertEquals(resource[1], query("metadata-exposures", "QUERY", "SELECT EXPOSURE.EXPOSURE_ID FROM T ORDER BY EXPOSURE.EXPOSURE_ID",
					"RESOURCE_CLASS", resource[0], "RETURN_TYPE", "CSV").replace("EXPOSURE.EXPOSURE_ID\n", ""));
		}
		// IS_SCIENTIFIC named in the query restricts the exposures too
		assertEquals("", query("metadata-exposures", "QUERY", "SELECT EXPOSURE.EXPOSURE_ID FROM T WHERE EXPOSURE.IS_SCIENTIFIC=1",
				"RESOURCE_CLASS", "RGS_EXPOSURE", "RETURN_TYPE", "CSV"));
		// in any case and spacing, and with the value that the query gives
		assertEquals("", query("metadata-exposures", "QUERY", "select EXPOSURE.EXPOSURE_ID from T where EXPOSURE.IS_SCIENTIFIC = 1",
				"RESOURCE_CLASS", "RGS_EXPOSURE", "RETURN_TYPE", "CSV"));
		// With IS_SCIENTIFIC=1 the empty result has no header line at all, while the value 0
		// yields the header and the RGS exposure.
		assertEquals("EXPOSURE.EXPOSURE_ID\n0100000101R1S004\n", query("metadata-exposures", "QUERY",
				"SELECT EXPOSURE.EXPOSURE_ID FROM T WHERE EXPOSURE.IS_SCIENTIFIC=0", "RESOURCE_CLASS", "RGS_EXPOSURE", "RETURN_TYPE", "CSV"));
	}

	@Test
	public void proposalsAreDistinctAndOrderedByAnUnselectedAttribute() throws Exception {
		// Ids are distinct and ordered by REVOLUTION descending, a column absent from the select
		// list, so 020000 precedes 010000.
		assertEquals("PROPOSAL.PROPOSAL_ID\n020000\n010000\n", query("metadata-proposals", "QUERY",
				"SELECT PROPOSAL.PROPOSAL_ID FROM T WHERE OBSERVATION.REVOLUTION > 50 ORDER BY OBSERVATION.REVOLUTION DESC",
				"RESOURCE_CLASS", "PROPOSAL", "RETURN_TYPE", "CSV"));
	}

	@Test
	public void instrumentConfigurationCombinesItsConditions() throws Exception {
		String instr = "<instr name='EPN'><mode>FullFrame</mode><filter>Thick</filter></instr>"
				+ "<instr name='EMOS1'><mode>FullFrame</mode><filter>Medium</filter></instr>";
		// With OR the query returns these four exposures and with AND none. The first element of
		// each pair also serves as the assertion message.
		String[][] expected = { { "OR", "0100000101M1S002\n0100000101PNS001\n0100000101R1S004\n0200000201PNS001\n" }, { "AND", "" } };
		for (String[] combination : expected) {
			String csv = query("metadata-instrument-configuration", "QUERY", "SELECT EXPOSURE.EXPOSURE_ID FROM T WHERE OBSERVATION.REVOLUTION < 250"
					+ " ORDER BY EXPOSURE.EXPOSURE_ID", "RESOURCE_CLASS", "EXPOSURE", "RETURN_TYPE", "CSV", "INSTR_CONFIG_XML",
					"<instrument_configuration><combination>" + combination[0] + "</combination>" + instr + "</instrument_configuration>");
			assertEquals(combination[0], combination[1], csv.replace("EXPOSURE.EXPOSURE_ID\n", ""));
		}
	}

	@Test
	public void saveAsReRunsTheQueryWithoutImageColumns() throws Exception {
		String boundary = "b0undary";
		// The save-as form carries the whole original request as one query-string field inside a
		// multipart body. The boundary written here must match the one in the Content-Type header.
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"queryParamsHiddenField\"\r\n\r\n"
				+ "QUERY=SELECT " + OBS_ID + ",EPIC_OBSERVATION_IMAGE.ICON FROM T WHERE OBSERVATION.REVOLUTION < 250 ORDER BY " + OBS_ID
				+ "&RESOURCE_CLASS=OBSERVATION&RETURN_TYPE=CSV\r\n--" + boundary + "--\r\n";
		Reply reply = send("POST", "/servlet/save-as", "multipart/form-data; boundary=" + boundary, body.getBytes(StandardCharsets.UTF_8), null);
		// The ICON image column is dropped from the re-run, leaving only the observation ids under
		// their header.
		assertEquals(OBS_ID + "\n0100000101\n0200000201\n", reply.body);
		assertTrue(reply.header("Content-Disposition").contains(".csv"));
	}

	@Test
	public void adqlConstructsSelectTheirRows() throws Exception {
		// Each assertion pairs a construct with the exact rows it must select: date and text
		// comparisons, AND, OR, NOT and parentheses, IN, BOX containment, and the field-of-view
		// and distance functions.
		assertEquals("0100000301\n0100000331\n", observationsWhere("OBSERVATION.START_UTC >= '2001-05-01 10:30:00' AND OBSERVATION.START_UTC < '2050-01-01' OR "
				+ "(OBSERVATION.DURATION < 3601 AND NOT OBSERVATION.TARGET != 'Crab offset')"));
		// This date uses slashes while START_UTC above uses dashes, so both forms are accepted as
		// literals.
		assertEquals("0200000201\n", observationsWhere("OBSERVATION.PROPRIETARY_END_DATE > '2050/01/01' AND OBSERVATION.REVOLUTION <= 200"));
		assertEquals("0100000101\n0200000401\n", observationsWhere(OBS_ID + " IN ('0100000101', '0200000401') AND OBSERVATION.DEC_NOM <> 5"));
		assertEquals("0100000101\n0100000301\n", observationsWhere("CONTAINS(BOX('ICRS',83.63,22.05,0.2,0.2),OBSERVATION)=1"));
		assertEquals("0100000101\n0100000301\n0100000331\n", observationsWhere("OBSERVATION.IS_IN_OBSERVATION_FOV('ICRS',83.65,22.0)=1"));
		assertEquals("0100000101\n", observationsWhere("OBSERVATION.OBSERVATION_DISTANCE_EQUATORIAL('ICRS',83.63,22.01) < 0.0001"));
		// FIELDS, WHERE and ORDER_BY parameters instead of an ADQL query
		assertEquals(OBS_ID + "\n0100000331\n0100000301\n", query("metadata-observations", "DISTINCT", "true", "FIELDS", OBS_ID,
				"WHERE", "OBSERVATION.REVOLUTION = 300", "ORDER_BY", OBS_ID, "ORDER_CRITERIA", "DESC", "RESOURCE_CLASS", "OBSERVATION",
				"RETURN_TYPE", "CSV"));
	}

	@Test
	public void unknownNamesAndBadValuesAreShownInTheReturnType() throws Exception {
		// Without RETURN_TYPE the error comes back as JSON, the same default format as in the
		// first test.
		assertEquals("{\"error\":\"Unknown attribute OBSERVATION.NOPE (expected ENTITY.ATTRIBUTE of the model)\"}",
				query("metadata-observations", "QUERY", "SELECT OBSERVATION.NOPE FROM T", "RESOURCE_CLASS", "OBSERVATION"));
		assertTrue(query("metadata-observations", "QUERY", "SELECT NOPE.X FROM T", "RESOURCE_CLASS", "OBSERVATION", "RETURN_TYPE", "VOTABLE")
				.contains("<INFO name=\"QUERY_STATUS\" value=\"ERROR\">Unknown entity NOPE</INFO>"));
		assertTrue(observationsWhere("OBSERVATION.IS_IN_NOWHERE_FOV('ICRS',1,2)=1").startsWith("Unknown function OBSERVATION.IS_IN_NOWHERE_FOV"));
		// 2001-02-30 has a date's shape but no such day exists, so literals are checked against
		// the attribute's type and calendar.
		assertTrue(observationsWhere("OBSERVATION.START_UTC > '2001-02-30'").startsWith("Value '2001-02-30' is not a valid DATE literal"));
		assertTrue(observationsWhere("OBSERVATION.REVOLUTION = 'x'").startsWith("Value 'x' is not a valid INTEGER literal"));
		// An unsupported return type answers with plain text rather than with any of the formats.
		assertEquals("Return Type [XML] not implemented", query("metadata-observations", "QUERY", "SELECT " + OBS_ID + " FROM T",
				"RESOURCE_CLASS", "OBSERVATION", "RETURN_TYPE", "XML"));
	}

	@Test
	public void siapPointedAnswersPublicObservationsWithTheirLinks() throws Exception {
		String box = query("siap-pointed", "POS", "83.63,22.01", "SIZE", "0.5");
		// SIZE 0.5 around the position finds one row, and its link points to the data action for
		// that observation.
		assertEquals(box, 1, box.split("<TR>").length - 1);
		assertTrue(box.contains("<TD>0100000101</TD>") && box.contains("/nxsa-sl/servlet/data-action-aio?obsno=0100000101"));
		// SIZE 0,0 still finds the single observation at that position.
		String fov = query("siap-pointed", "POS", "83.63,22.01", "SIZE", "0,0");
		assertEquals(1, fov.split("<TR>").length - 1);
		// FORMAT=METADATA answers the parameter description without needing a position.
		assertTrue(query("siap-pointed", "FORMAT", "METADATA").contains("<PARAM name=\"INPUT:POS\">"));
	}

	@Test
	public void siapSlewAnswersTheExposuresOfTheBoxOrFieldOfView() throws Exception {
		// The &amp; shows that links are XML-escaped inside the VOTABLE.
		assertTrue(query("siap-slew", "POS", "82.5,22", "SIZE", "1,1").contains("SLEW_EXPOSURE_ID=9100100004_1&amp;"));
		assertTrue(query("siap-slew", "POS", "82.6,22.1", "SIZE", "0").contains("<TD>9100100004_1</TD>"));
		// A position far from any slew gives a table with no rows rather than an error.
		assertFalse(query("siap-slew", "POS", "180,-10", "SIZE", "0").contains("<TR>"));
	}

	@Test
	public void rightAscensionsKeepTheirDecimalPointUnderADecimalCommaLocale() throws Exception {
		Locale locale = Locale.getDefault();
		// The German locale writes decimals with a comma, so a formatter following the default
		// locale would produce 83,6325; each format must keep the point. The finally restores the
		// locale so later tests in the same JVM are unaffected.
		Locale.setDefault(Locale.GERMANY);
		try {
			assertTrue(query("siap-pointed", "POS", "83.63,22.01", "SIZE", "0.5").contains("<TD>83.6325</TD>"));
			assertTrue(query("siap-slew", "POS", "82.6,22.1", "SIZE", "0").contains("<TD>82.5</TD>"));
			assertTrue(query("metadata-observations", "QUERY", "SELECT OBSERVATION.RA_NOM FROM T WHERE " + OBS_ID + " = '0100000101'",
					"RESOURCE_CLASS", "OBSERVATION", "RETURN_TYPE", "VOTABLE").contains("<TD>83.6325</TD>"));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void siapRefusalsAreVoTablesWithQueryStatusError() throws Exception {
		// Each refusal lacks or spoils one input: no POS, POS with one number, a non-numeric or
		// NaN coordinate, no SIZE, a non-numeric SIZE, and two unsupported formats.
		String[][] refusals = { { "SIZE", "1" }, { "POS", "1" }, { "POS", "a,2", "SIZE", "1" }, { "POS", "1,2" },
				{ "POS", "1,2", "SIZE", "x" }, { "FORMAT", "image/png", "POS", "1,2", "SIZE", "1" }, { "FORMAT", "foo", "POS", "1,2", "SIZE", "1" },
				{ "POS", "NaN,1", "SIZE", "1" } };
		for (String[] refusal : refusals) {
			// The row is passed as the varargs pairs, so each row must hold names and values in
			// turn.
			String votable = query("siap-pointed", refusal);
			assertTrue(votable, votable.contains("<INFO name=\"QUERY_STATUS\" value=\"ERROR\">") && votable.contains("</VOTABLE>"));
		}
	}
}
