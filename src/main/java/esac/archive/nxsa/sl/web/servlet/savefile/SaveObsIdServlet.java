/*
 * Sends a list of observation IDs back as a plain-text attachment. doPost, which doGet also
 * reaches, reads the SAVE_OBSID_LIST_REQUEST parameter. It takes a request ID from the parameter's
 * first &-separated part and comma-separated IDs from the second part, then writes one ID per line
 * into a file named after the request ID and the current time.
 */
package esac.archive.nxsa.sl.web.servlet.savefile;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * This servlet receives an HTTP POST request with a String which contains an
 * Observation ID list and returns the contents of this list to the client; so
 * that they can be saved to a file in the client side computer.
 */
public class SaveObsIdServlet extends HttpServlet {

	private static final long	serialVersionUID			 = 1123412341234123L;

	private static Logger		logger						 = Logger
																	 .getLogger(SaveObsIdServlet.class);

	private static final String	CONTENT_DISPOSITION_HEADER	 = "Content-disposition";
	private static final String	CONTENT_TYPE_ASCII			 = "text/plain";

	public static final String	END_OF_LINE					 = "\n";
	private static final String	CONTENT_DISPOSITION_ASCII	 = "attachment;filename=";

	/**
	 * Prefix of the download name; the trimmed request ID, an underscore, the millisecond
	 * timestamp and ".txt" follow it.
	 */
	private static final String	FILENAME					 = "NXSA-obsID_List-";

	@Override
	public final void doGet(final HttpServletRequest req,
			final HttpServletResponse res) throws ServletException, IOException {

		doPost(req, res);
	}

	@Override
	public final void doPost(final HttpServletRequest request,
			final HttpServletResponse response) throws ServletException,
			IOException {

		String obsIdReq;
		String[] params;
		String obsIdListValue;
		String[] obsIDList;

		String nxsaReqIdValue;
		String nxsaReqId;

		logger.info("");
		logger.info("");
		logger.info("===================================================================");
		logger.info("Into SaveObsIdServlet.doPost()");

		printParamMap(request);

		// The parameter must be present and hold at least two &-separated parts; each part's value
		// is read from after its first '='.
		obsIdReq = request.getParameter("SAVE_OBSID_LIST_REQUEST");
		params = obsIdReq.split("&");
		nxsaReqIdValue = params[0].substring(params[0].indexOf("=") + 1);
		nxsaReqId = nxsaReqIdValue;

		if (nxsaReqIdValue.indexOf(".") != -1) {
			nxsaReqId = nxsaReqIdValue.substring(0, nxsaReqIdValue.indexOf("."));
		} else if (nxsaReqIdValue.indexOf("#") != -1) {
			nxsaReqId = nxsaReqIdValue.substring(0, nxsaReqIdValue.indexOf("#"));
		}
		logger.info("nxsaReqId: " + nxsaReqId);

		obsIdListValue = params[1].substring(params[1].indexOf("=") + 1);
		obsIDList = obsIdListValue.split(",");

		PrintWriter printWriter = response.getWriter();
		response.setContentType(CONTENT_TYPE_ASCII);

		String filename = FILENAME + nxsaReqId + "_" + new Date().getTime()
				+ ".txt";

		response.addHeader(CONTENT_DISPOSITION_HEADER,
				CONTENT_DISPOSITION_ASCII + filename);

		logger.info("filename: " + filename);

		// Each ID is written unchanged and followed by a newline. A trailing comma in the list
		// adds no empty line, since String.split drops trailing empty strings.
		for (int i = 0; i < obsIDList.length; i++) {
			printWriter.print(obsIDList[i]);
			printWriter.print(END_OF_LINE);
		}

		logger.debug("Creating request object");

		printWriter.close();

		response.setStatus(200);
		response.flushBuffer();

		logger.info("End of SaveObsIdServlet.doPost()");
	}

	/**
	 * Logs every request parameter name with its first value.
	 */
	private void printParamMap(final HttpServletRequest request) {

		Map parameterMap = request.getParameterMap();
		Set<String> keySet = parameterMap.keySet();

		for (String param : keySet) {

			String value = null;

			value = request.getParameter(param);

			logger.info("   " + param + " = " + value);
		}
	}
}
