/*
 * Receives an uploaded file of equatorial coordinates and echoes it back line by line. doPost
 * records the FILE_SEARCH_EQ_COORD action and leaves the upload handling to the parent's doPost.
 * performActionWithFileContent writes an empty line, then each trimmed input line, to the given
 * writer.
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

public class EquatorialCoordinatesFileUploadServlet extends AbstractFileUploadServlet {

	private static final long serialVersionUID = 628028460343316955L;
	private static Logger logger = Logger.getLogger(EquatorialCoordinatesFileUploadServlet.class);

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		logger.debug("[EquatorialCoordiantesFileUploadServlet] ");
		logger.debug("[EquatorialCoordiantesFileUploadServlet] =====================================================================");
		logger.debug("[EquatorialCoordiantesFileUploadServlet] Inside EquatorialCoordinatesFileUploadServlet.doPost()");

		// Extract user info
		UserTO userTO = super.getUserDetails(request);
		// The action is recorded before delegating, so it is logged whether or not the upload
		// succeeds.
		UserUtils.logUserAction(userTO, "FILE_SEARCH_EQ_COORD", request);

		// Execute procedure
		super.doPost(request, response);

		logger.debug("[EquatorialCoordiantesFileUploadServlet] End EquatorialCoordinatesFileUploadServlet.doPost()");
	}

	@Override
	protected void performActionWithFileContent(PrintWriter out, Scanner scanner)  throws RemoteServiceException {
		logger.debug("[EquatorialCoordiantesFileUploadServlet] Processing line by line");
		// The output always begins with an empty line before the echoed content.
		out.println("");

		int numLine = 0;
		while (scanner.hasNextLine()) {
			// Lines are trimmed but not checked. Blank lines are echoed as empty lines, and
			// numLine counts them as well.
			String coordinatesLine = scanner.nextLine().trim();
			logger.debug("[EquatorialCoordiantesFileUploadServlet]  Line " + (++numLine) + ":  [" + coordinatesLine + "]");
			out.println(coordinatesLine);
		}
	}
}
