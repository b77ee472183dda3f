/*
 * Receives an uploaded file of galactic coordinates and returns its lines unchanged apart from
 * trimming. doPost records the FILE_SEARCH_GALACTIC_COORD action and then hands the request to the
 * parent's doPost. performActionWithFileContent writes an initial empty line, then one output line
 * for each input line.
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

public class GalacticCoordinatesFileUploadServlet extends AbstractFileUploadServlet {

	private static final long serialVersionUID = 628028460343316955L;
	private static Logger logger = Logger.getLogger(GalacticCoordinatesFileUploadServlet.class);

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		logger.debug("[GalacticCoordiantesFileUploadServlet] ");
		logger.debug("[GalacticCoordiantesFileUploadServlet] ===================================================");
		logger.debug("[GalacticCoordiantesFileUploadServlet] Inside GalacticCoordinatesFileUploadServlet.doPost()");

		// Extract user info
		UserTO userTO = super.getUserDetails(request);
		// The action is recorded before delegating, so it is logged whether or not the upload
		// succeeds.
		UserUtils.logUserAction(userTO, "FILE_SEARCH_GALACTIC_COORD", request);

		// Execute procedure
		super.doPost(request, response);

		logger.debug("[GalacticCoordiantesFileUploadServlet] End GalacticCoordinatesFileUploadServlet.doPost()");
	}

	@Override
	protected void performActionWithFileContent(PrintWriter out, Scanner scanner) throws RemoteServiceException {

		logger.debug("[GalacticCoordiantesFileUploadServlet] Processing line by line");
		// A leading empty line precedes the echoed content in every response.
		out.println("");

		int numLine = 0;
		while (scanner.hasNextLine()) {
			// No format check is made. Blank lines come out as empty lines, and the logged line
			// number counts every physical line.
			String coordinatesLine = scanner.nextLine().trim();
			logger.debug("[GalacticCoordiantesFileUploadServlet] Line " + (++numLine) + ":  [" + coordinatesLine + "]");
			out.println(coordinatesLine);
		}
	}
}
