/*
 * Resolves each non-blank line of an uploaded target list to right ascension and declination in
 * degrees, writing at most one tab-separated result line per input line. Lines that start with
 * 4XMM, XMMSL or XMMOM are looked up by name in the matching XSA source catalogue through a JSON
 * TAP query. Other lines must pass a name pattern and are then resolved by ResolveTargetCommand
 * with the SIMBAD_NED resolver. A success prints the name, RA, Dec and elapsed milliseconds. A
 * failure prints TARGET_WRONG_FORMAT or TARGET_NOT_FOUND with the 1-based line number.
 */
package esac.archive.nxsa.sl.web.servlet.fileupload;

import esac.archive.absi.interfaces.common.model.exceptions.RemoteServiceException;
import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.modules.common.querybean.geometry.coordinatesystems.EquatorialCoordinates;
import esac.archive.absi.modules.common.skycoords.AngleUnit;
import esac.archive.absi.modules.sl.targetresolver.TargetResolver;
import esac.archive.nxsa.sl.web.service.cmd.ResolveTargetCommand;
import esac.archive.nxsa.sl.web.util.TAPQueryBuilder;
import esac.archive.nxsa.sl.web.util.UserUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TargetListFileUploadServlet extends AbstractFileUploadServlet {

	private static final long serialVersionUID = 628028460343316955L;
	private static Logger logger = Logger.getLogger(TargetListFileUploadServlet.class);

	/**
	 * GET is only logged and writes nothing to the response; final keeps subclasses from
	 * overriding this handling.
	 */
	@Override
	protected final void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		logger.debug("[TargetListFileUploadServlet] ");
		logger.debug("[TargetListFileUploadServlet] =====================================================================");
		logger.debug("[TargetListFileUploadServlet] Inside TargetListFileUploadServlet.doGet()");
		
		logger.debug("[TargetListFileUploadServlet] GET not supported");
	}

	@Override
	public final void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		logger.debug("[TargetListFileUploadServlet] ");
		logger.debug("[TargetListFileUploadServlet] =====================================================================");
		logger.debug("[TargetListFileUploadServlet] Inside TargetListFileUploadServlet.doPost()");

		// Extract user info
		UserTO userTO = super.getUserDetails(request);
		// The action is recorded before delegating, so it is logged whether or not the upload
		// succeeds.
		UserUtils.logUserAction(userTO, "FILE_SEARCH_TARGET_LIST", request);

		// Execute procedure
		super.doPost(request, response);

		logger.debug("[TargetListFileUploadServlet] End FileUploadServlet.doPost()");
	}

	@Override
	protected final void performActionWithFileContent(PrintWriter out, Scanner scanner) throws RemoteServiceException {

		logger.debug("[TargetListFileUploadServlet] Processing line by line");
		out.println("");

		int numLine = 0;
		String line;
		while (scanner.hasNextLine()) {
			// The counter is incremented before the blank-line skip, so reported numbers match
			// physical 1-based file lines even when blank lines are dropped.
			numLine++;
			logger.debug("[TargetListFileUploadServlet] Line number " + numLine);

			line = scanner.nextLine().trim();

			if (line.isEmpty())
				continue;

			// XMM ID Case
			Pattern pattern = Pattern.compile("^(4XMM|XMMSL|XMMOM){1}.*$");
			// The prefix must be at the very start of the line, so "4XMM J..." takes the catalogue
			// branch while "foo 4XMM" falls through to the generic name pattern.
			Matcher matcher = pattern.matcher(line);

			if(matcher.matches()){
				logger.debug("[TargetListFileUploadServlet] Is a XMM target!!!");
				processXMMTarget(out, line, numLine);
			} else {
				// Target Case - Testing target pattern
				Pattern p = Pattern.compile("^[0-9].*[a-zA-Z]+.*$|^[a-zA-Z]+.*$|^[a-zA-Z]+\\s[a-zA-Z]+$|^[a-zA-Z]+\\s[\\w]+\\*$|^[a-zA-Z]+\\s?\\d+$|^[a-zA-Z]+\\s?\\+?\\s?\\w+$|^[a-zA-Z]+\\s?[a-zA-Z]*-?\\w+$");
				// The alternation accepts any line that starts with a letter, or that starts with
				// a digit and contains a letter later on. For example, "M31" and "3C 273" pass,
				// while "12345" or "+10 20" are reported as TARGET_WRONG_FORMAT.
				Matcher m = p.matcher(line);

				if (!m.matches()) {
					logger.debug("[TargetListFileUploadServlet] Wrong format in target name: [" + line + "]");
					out.println("TARGET_WRONG_FORMAT\t" + line + "\t" + numLine);
					continue;
				}

				logger.debug("[TargetListFileUploadServlet] Resolving: " + line);

				// The timing covers only the resolver call, and it is reported only for resolved
				// targets.
				long t1 = System.currentTimeMillis();
				EquatorialCoordinates eqCoord = resolvetTarget(line);
				if (eqCoord != null) {
					// The RA value is treated as hours and scaled to degrees, so 2.5 h becomes
					// 37.5; Dec is printed as returned.
					Double raDegrees = eqCoord.getRa().getValue() * AngleUnit.convert(AngleUnit.HOURS, AngleUnit.DEGREES);
					Double decDegrees = eqCoord.getDec().getValue();

					long t2 = System.currentTimeMillis();
					long timeTakenMillis = t2 - t1;

					logger.debug("[TargetListFileUploadServlet] Target resolved in " + timeTakenMillis + " ms");

					out.println(line + "\t" + raDegrees + "\t" + decDegrees + "\t" + timeTakenMillis + "ms");
				} else {
					logger.debug("[TargetListFileUploadServlet] '" + line + "' target not FOUND");
					// Unresolved names carry the input line number so the client can point to the
					// line that failed.
					out.println("TARGET_NOT_FOUND\t" + line + "\t" + numLine);
				}
			}
		}	
	}

	/**
	 * Checks run in 4XMM, XMMOM, XMMSL order, so a line containing more than one prefix is routed
	 * by the first match. Single quotes are doubled so the name can sit inside the ADQL string
	 * literal. Any exception is logged, and nothing is written for that line.
	 */
	private void processXMMTarget(PrintWriter out, String line, int numLine) {
		String adqlQuery = "";
		String base_table = "";
		String literalTarget = line.replace("'", "''");

		try {
			if (line.contains("4XMM")) {
				// The template is already in URL query form, with '+' standing for spaces, and is
				// filled with the escaped name by TAPQueryBuilder.resolveSourceCatTarget.
				base_table = "SELECT+ra,dec+FROM+xsa.v_epic_source_cat+WHERE+iauname+like+'@TARGET_NAME@'";
				adqlQuery = TAPQueryBuilder.resolveSourceCatTarget(literalTarget, base_table);
				callService(adqlQuery, out, line, numLine);
			} else if (line.contains("XMMOM")) { //XMMOM1194010002
				base_table = "SELECT+ra,dec+FROM+xsa.v_om_source_cat+WHERE+iauname+like+'@TARGET_NAME@'";
				adqlQuery = TAPQueryBuilder.resolveSourceCatTarget(literalTarget, base_table);
				callService(adqlQuery, out, line, numLine);
			} else if (line.contains("XMMSL")) { //XMMSL2J095409.7-700923
				base_table = "SELECT+ra,dec+FROM+xsa.v_slew_source_cat+WHERE+srcname+like+'@TARGET_NAME@'";
				adqlQuery = TAPQueryBuilder.resolveSourceCatTarget(literalTarget, base_table);
				callService(adqlQuery, out, line, numLine);
			} else {
				out.println("TARGET_NOT_FOUND\t" + line + "\t" + numLine);
			}
		} catch (Exception e){
			logger.log(Level.ERROR, "[TargetListFileUploadServlet] Error resolving target name through XSA TAP service", e);
			e.printStackTrace();
		}
	}

	/**
	 * Sends the query as a GET that accepts JSON. A status other than 200 throws a
	 * RuntimeException, which reaches the catch in processXMMTarget, so that line gets no output.
	 * URL and I/O errors are printed, and they too leave the line without output.
	 */
	private void callService(String adqlQuery, PrintWriter out, String targetName, int numLine) {
		try {
			URL url = new URL(TAPQueryBuilder.getTAPQuery(adqlQuery, "json"));
			logger.debug("Sending request: "+url.toString());
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Accept", "application/json");

			if (conn.getResponseCode() != 200) {
				conn.disconnect();
				throw new RuntimeException("Failed : HTTP error code : "
						+ conn.getResponseCode());
			}

			String response = "";
			try (BufferedReader br = new BufferedReader(new InputStreamReader(
					(conn.getInputStream())))) {
				// Only the first line of the body is read, so the JSON response must arrive on a
				// single line.
				response = br.readLine();
			}

			parseTapResponse(response, out, targetName, numLine);

			conn.disconnect();

		  } catch (MalformedURLException e) {
			e.printStackTrace();
		  } catch (IOException e) {
			e.printStackTrace();
		  }
	}

	/**
	 * Prints the first row of the "data" array, taking its first two values as RA and Dec. The
	 * elapsed time here measures only the parsing step. The values must be JSON strings; otherwise
	 * the cast throws an exception, which reaches the handler in processXMMTarget.
	 */
	private void parseTapResponse(String response, PrintWriter out, String targetName, int numLine) {
		logger.debug("[parseTapResponse] Before parsing response +: " + response);
		long t1 = System.currentTimeMillis();

		try {
			JSONObject jsonObject = new JSONObject(response);
			JSONArray dataArray = (JSONArray) jsonObject.get("data");
			// An empty result such as {"data":[]} is reported as TARGET_NOT_FOUND with the line
			// number.
			if(dataArray.toString() == "" || dataArray.length() == 0) {
				out.println("TARGET_NOT_FOUND\t" + targetName + "\t" + numLine);
			} else {
				JSONArray dataValues = dataArray.getJSONArray(0);
				String raDegrees = (String) dataValues.get(0);
				String dec = (String) dataValues.get(1);
				long t2 = System.currentTimeMillis();
				long timeTakenMillis = t2 - t1;
				out.println(targetName + "\t" + raDegrees + "\t" + dec + "\t" + timeTakenMillis + "ms");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Multiplies an hours string by 15, so "2.5" gives 37.5; a string that cannot be parsed throws
	 * NumberFormatException.
	 */
	private Double convert2Degrees(String raHours){
		Double doubleDeg = new Double(raHours);
		doubleDeg = doubleDeg * 15;

		return doubleDeg;
	}

	/**
	 * The name is URL-encoded as UTF-8 with '+' replaced by %20, so "3C 273" becomes "3C%20273".
	 * If encoding fails, the raw name is used. The caller treats a null result as not found.
	 */
	private EquatorialCoordinates resolvetTarget(String targetName) throws RemoteServiceException {
		String encodedTargetName = targetName;

		try {
			encodedTargetName = URLEncoder.encode(targetName, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		logger.info("[TargetListFileUploadServlet] Final encoded target name ['" + encodedTargetName + "']");
		ResolveTargetCommand resolveTargetCommand = new ResolveTargetCommand(encodedTargetName, TargetResolver.ResolverType.SIMBAD_NED);
		return resolveTargetCommand.execute();
	}
}
