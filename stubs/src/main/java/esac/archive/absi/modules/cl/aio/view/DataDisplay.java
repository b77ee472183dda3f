/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.modules.cl.aio.view;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.modules.cl.aio.interfaces.DataDisplayInterface;
import esac.archive.absi.modules.common.retrievalresultbean.RetrievalResultbean;

/**
 * Sends a retrieval's data: the content of its one location as an attachment, or the list of
 * its locations (text/uri-list) when there are several.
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
		List<?> locations = retrievalResultbean.getDataLocationsArray();
		if (locations.size() != 1) {
			response.setContentType("text/uri-list");
			PrintWriter out = response.getWriter();
			for (Object location : locations) {
				out.print(location + "\r\n");
			}
			out.flush();
			return;
		}
		URL location = (URL) locations.get(0);
		String path = location.getPath();
		String fileName = path.substring(path.lastIndexOf('/') + 1);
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
