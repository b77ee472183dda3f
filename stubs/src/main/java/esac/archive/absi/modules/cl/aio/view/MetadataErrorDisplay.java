/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.modules.cl.aio.view;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

import esac.archive.absi.modules.cl.aio.interfaces.MetadataErrorDisplayInterface;
import esac.archive.absi.modules.cl.aio.util.VOTABLE;

/**
 * Writes the error of a metadata request in the requested return type: a VOTable whose
 * QUERY_STATUS is ERROR, {"error":"..."} for JSON, else plain text.
 */
public class MetadataErrorDisplay implements MetadataErrorDisplayInterface {

	private final HttpServletResponse response;
	private final Exception errorException;
	private final String returnType;

	public MetadataErrorDisplay(HttpServletRequest request, HttpServletResponse response, Exception errorException,
			String returnType) {
		this.response = response;
		this.errorException = errorException;
		this.returnType = returnType;
	}

	public void show() throws ServletException, IOException {
		Throwable cause = errorException.getCause() != null ? errorException.getCause() : errorException;
		String message = cause.getMessage() != null ? cause.getMessage() : cause.toString();
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		if ("VOTABLE".equalsIgnoreCase(returnType)) {
			response.setContentType("application/x-votable+xml");
			VOTABLE votable = new VOTABLE(out);
			votable.add(0, "version=\"1.2\" xmlns=\"http://www.ivoa.net/xml/VOTable/v1.2\"");
			votable.add(2, "type=\"results\"");
			votable.INFO("QUERY_STATUS", "ERROR", message);
			votable.add(3);
			votable.add(1);
		} else if ("JSON".equalsIgnoreCase(returnType)) {
			response.setContentType("application/json");
			out.print("{\"error\":" + JSONObject.quote(message) + "}");
		} else {
			response.setContentType("text/plain");
			out.print(message);
		}
		out.flush();
	}
}
