/*
 * Receives an uploaded list of observation identifiers and echoes each trimmed line back to the
 * client. doPost records the FILE_SEARCH_OBS_ID_LIST action, then delegates to the parent's
 * doPost. performActionWithFileContent writes a leading empty line followed by the lines.
 */
package esac.archive.nxsa.sl.web.servlet.fileupload;

import esac.archive.absi.interfaces.common.model.exceptions.RemoteServiceException;
import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.nxsa.sl.web.util.UserUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Scanner;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ObservationIdFileUploadServlet extends AbstractFileUploadServlet {

	private static final long serialVersionUID = 628028460343316955L;
	private static Logger logger = Logger.getLogger(ObservationIdFileUploadServlet.class);

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		logger.debug("[ObservationFileUploadServlet] ");
		logger.debug("[ObservationFileUploadServlet] ============================================");
		logger.debug("[ObservationFileUploadServlet] Inside ObservationIdFileUploadServlet.doPost()");

		// Extract user info
		UserTO userTO = super.getUserDetails(request);
		// The action is recorded before delegating, so it is logged whether or not the upload
		// succeeds.
		UserUtils.logUserAction(userTO, "FILE_SEARCH_OBS_ID_LIST", request);

		// Execute procedure
		super.doPost(request, response);

		logger.debug("[ObservationFileUploadServlet] End ObservationIdFileUploadServlet.doPost()");
	}

	@Override
	protected void performActionWithFileContent(PrintWriter out, Scanner scanner) throws RemoteServiceException {

		logger.debug("[ObservationFileUploadServlet] Processing line by line");
		// Output starts with an empty line ahead of the echoed identifiers.
		out.println("");

		int numLine = 0;
		while (scanner.hasNextLine()) {
			// Identifiers are trimmed but not validated, and blank lines are echoed as empty
			// lines.
			String coordinatesLine = scanner.nextLine().trim();
			logger.debug("[ObservationFileUploadServlet] Line " + (++numLine) + ":  [" + coordinatesLine + "]");
			out.println(coordinatesLine);
		}
	}
}
