/*
 * Writes a plain-text success line naming the logged-in user to the printWriter inherited from
 * CredentialsDisplay. The constructors only pass their arguments up to the parent. show reads the
 * user name from the inherited userTOResult, and only the constructor taking a UserTO supplies
 * one.
 */
package esac.archive.nxsa.sl.web.view.credentials;

import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.modules.cl.aio.view.CredentialsDisplay;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class NxsaCredentialsDisplay extends CredentialsDisplay {

	private static Logger logger = Logger.getLogger(NxsaCredentialsDisplay.class);
	public NxsaCredentialsDisplay(HttpServletResponse response) {
		super(response);
	}

	public NxsaCredentialsDisplay(HttpServletRequest request,
			HttpServletResponse response, UserTO userTOResult) {
		super(request, response, userTOResult);
	}

	public NxsaCredentialsDisplay(HttpServletRequest request,
			HttpServletResponse response, Exception errorException) {
		super(request, response, errorException);
	}

	
	public void show() {

		this.printWriter.print("Login credentials OK: " + userTOResult.getUserName() + " logged in");		
	
	}
}
