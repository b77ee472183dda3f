/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.modules.cl.aio.servlet;

import java.io.IOException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.modules.cl.aio.bean.ProjectDetails;
import esac.archive.absi.modules.cl.aio.request.CredentialsRequest;
import esac.archive.absi.modules.cl.aio.util.Crypt;
import esac.archive.absi.modules.cl.aio.util.EnvironmentDefs;

/** Base of the archive servlets: finds out who sends a request. */
public class AIOServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(AIOServlet.class);
	private static final String SESSION = "JSESSIONID";

	public AIOServlet() {
	}

	/**
	 * The user of a request. An AIO client names itself with the USERNAME and PASSWORD
	 * parameters, which must log in; a browser holds the encrypted JSESSIONID cookie (or
	 * parameter) "user|stored password|server host" that the login wrote. Anyone else is the guest.
	 */
	protected UserTO getUserDetails(HttpServletRequest request) throws IOException {
		String userName = request.getParameter("USERNAME");
		String password = request.getParameter("PASSWORD");
		if (userName != null && password != null) {
			UserTO user = new UserTO(userName, password);
			try {
				CredentialsRequest login = new CredentialsRequest(null, new ProjectDetails(EnvironmentDefs.getPROJECT()), user);
				login.execute();
				return login.getUserTOOutput();
			} catch (Exception e) {
				logger.warn("Login of " + userName + " refused: " + e);
			}
		}
		UserTO user = fromSession(request.getParameter(SESSION));
		Cookie[] cookies = request.getCookies();
		for (int i = 0; user == null && cookies != null && i < cookies.length; i++) {
			if (SESSION.equals(cookies[i].getName())) {
				user = fromSession(cookies[i].getValue());
			}
		}
		if (user == null) {
			user = new UserTO(EnvironmentDefs.getDEFAULT_USERNAME(), EnvironmentDefs.getDEFAULT_AIOPASSWORD());
		}
		return user;
	}

	/** The user of a session value written for this server, or null. */
	private static UserTO fromSession(String value) {
		if (value == null || value.length() == 0) {
			return null;
		}
		try {
			String[] parts = new Crypt().decrypt(value).split("\\|", -1);
			if (parts.length == 3 && parts[2].equals(EnvironmentDefs.getSERVERHOST())) {
				UserTO user = new UserTO(parts[0], null);
				user.setPassword(parts[1], false);
				return user;
			}
		} catch (Exception e) {
			logger.debug("Not a session value of ours: " + e);
		}
		return null;
	}
}
