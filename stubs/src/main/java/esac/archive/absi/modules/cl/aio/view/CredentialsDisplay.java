/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.modules.cl.aio.view;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.modules.cl.aio.interfaces.CredentialsDisplayInterface;

/** Base of the views that confirm a login. */
public abstract class CredentialsDisplay implements CredentialsDisplayInterface {

	protected PrintWriter printWriter;
	protected UserTO userTOResult;

	public CredentialsDisplay(HttpServletResponse response) {
		try {
			this.printWriter = response.getWriter();
		} catch (IOException e) {
			throw new IllegalStateException("No writer for the response", e);
		}
	}

	public CredentialsDisplay(HttpServletRequest request, HttpServletResponse response, UserTO userTOResult) {
		this(response);
		this.userTOResult = userTOResult;
	}

	public CredentialsDisplay(HttpServletRequest request, HttpServletResponse response, Exception errorException) {
		this(response);
	}
}
