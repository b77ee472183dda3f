/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.modules.cl.aio.view;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import esac.archive.absi.modules.cl.aio.interfaces.CredentialsErrorDisplayInterface;

/** Base of the views that report a refused login. */
public abstract class CredentialsErrorDisplay implements CredentialsErrorDisplayInterface {

	protected PrintWriter printWriter;

	public CredentialsErrorDisplay(HttpServletRequest request, HttpServletResponse response) {
		try {
			this.printWriter = response.getWriter();
		} catch (IOException e) {
			throw new IllegalStateException("No writer for the response", e);
		}
	}

	public CredentialsErrorDisplay(HttpServletRequest request, HttpServletResponse response, Exception errorException) {
		this(request, response);
	}
}
