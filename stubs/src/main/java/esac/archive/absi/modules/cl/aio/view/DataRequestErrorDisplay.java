/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.modules.cl.aio.view;

import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;

import esac.archive.absi.interfaces.common.model.exceptions.AuthorizationException;
import esac.archive.absi.modules.cl.aio.bean.ErrorBean;
import esac.archive.absi.modules.cl.aio.interfaces.DataRequestErrorDisplayInterface;

/** Shows why a data request failed, as an HTML page whose status is the error's code. */
public class DataRequestErrorDisplay implements DataRequestErrorDisplayInterface {

	public static final int NO_RESULTS_CODE = HttpServletResponse.SC_NOT_FOUND;
	public static final String NO_RESULTS_MESSAGE = "No data found for the request";

	/** The protocol the client speaks: the PROTOCOL parameter, HTTP by default. */
	protected String protocol;
	protected HttpServletResponse response;
	protected Exception errorException;

	public DataRequestErrorDisplay(HttpServlet requester, HttpServletRequest request, HttpServletResponse response) {
		this(requester, request, response, null);
	}

	public DataRequestErrorDisplay(HttpServlet requester, HttpServletRequest request, HttpServletResponse response,
			Exception errorException) {
		String protocol = request.getParameter("PROTOCOL");
		this.protocol = protocol == null ? "HTTP" : protocol;
		this.response = response;
		this.errorException = errorException;
	}

	public void show() throws Exception {
		displayHTTP();
	}

	protected void displayHTTP() throws Exception {
		ErrorBean error = getErrorCode();
		response.setStatus(error.getCode());
		response.setContentType("text/html");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		String message = StringEscapeUtils.escapeHtml(error.getMessage());
		out.print("<html><head><title>Error " + error.getCode() + "</title></head><body><h2>Error "
				+ error.getCode() + "</h2><p>" + message + "</p></body></html>");
		out.flush();
	}

	/** The code and message of the error: NO_RESULTS_CODE when nothing was found, 403 when refused, else 500. */
	protected ErrorBean getErrorCode() throws Exception {
		String message = errorException == null ? null : errorException.getMessage();
		if (errorException instanceof AuthorizationException) {
			return new ErrorBean(HttpServletResponse.SC_FORBIDDEN, message != null ? message : "Access refused");
		}
		if (message != null && message.contains("not found")) {
			return new ErrorBean(NO_RESULTS_CODE, NO_RESULTS_MESSAGE);
		}
		return new ErrorBean(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
				message != null ? message : "Error processing the data request");
	}
}
