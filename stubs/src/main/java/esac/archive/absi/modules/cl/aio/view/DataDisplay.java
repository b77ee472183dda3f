/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.modules.cl.aio.view;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.modules.cl.aio.interfaces.DataDisplayInterface;
import esac.archive.absi.modules.common.retrievalresultbean.RetrievalResultbean;

/**
 * Sends a retrieval's data (one file, or several as one tar): a redirect that the client follows
 * when its location is an HTTP address (such as the project's ftp-redirect), else the content as
 * an attachment.
 */
public class DataDisplay implements DataDisplayInterface {

	private static final Logger logger = Logger.getLogger(DataDisplay.class);

	private final HttpServletResponse response;
	private final RetrievalResultbean retrievalResultbean;

	public DataDisplay(UserTO user, HttpServletRequest request, HttpServletResponse response,
			RetrievalResultbean retrievalResultbean) {
		this.response = response;
		this.retrievalResultbean = retrievalResultbean;
	}

	public void show() throws Exception {
		URL location = (URL) retrievalResultbean.getDataLocationsArray().get(0);
		if (location.getProtocol().startsWith("http")) {
			logger.info("Redirecting to " + location);
			response.sendRedirect(location.toString());
			return;
		}
		String fileName = fileName(location);
		logger.info("Sending " + location);
		URLConnection connection = location.openConnection();
		InputStream in = connection.getInputStream();
		try {
			response.setContentType(contentType(fileName));
			response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
			if (connection.getContentLength() >= 0) {
				response.setContentLength(connection.getContentLength());
			}
			OutputStream out = response.getOutputStream();
			IOUtils.copy(in, out);
			out.flush();
		} finally {
			in.close();
		}
	}

	private static String fileName(URL location) {
		String path = location.getPath();
		return path.substring(path.lastIndexOf('/') + 1);
	}

	private static String contentType(String fileName) {
		String name = fileName.toLowerCase();
		if (name.endsWith(".tar")) {
			return "application/x-tar";
		}
		if (name.endsWith(".gz") || name.endsWith(".tgz")) {
			return "application/gzip";
		}
		if (name.endsWith(".fits") || name.endsWith(".fit") || name.endsWith(".ftz")) {
			return "application/fits";
		}
		String guessed = URLConnection.guessContentTypeFromName(fileName);
		return guessed != null ? guessed : "application/octet-stream";
	}
}
