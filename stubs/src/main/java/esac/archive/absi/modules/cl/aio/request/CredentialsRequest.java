/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.modules.cl.aio.request;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.log4j.Logger;

import esac.archive.absi.interfaces.common.model.exceptions.UnknownUserException;
import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.modules.cl.aio.bean.DataContainer;
import esac.archive.absi.modules.cl.aio.bean.ProjectDetails;
import esac.archive.absi.modules.cl.aio.util.EnvironmentDefs;

/** Logs a user in through the project's server, whose doLogin(UserTO) throws on bad credentials. */
public class CredentialsRequest {

	private static final Logger logger = Logger.getLogger(CredentialsRequest.class);

	private final UserTO userTOInput;
	private UserTO userTOOutput;

	public CredentialsRequest(DataContainer dataContainer, ProjectDetails projectDetails, UserTO userTO) {
		this.userTOInput = userTO;
	}

	public void execute() throws Exception {
		Object server = EnvironmentDefs.getProjectClassesFactory().getServer();
		Method doLogin = server.getClass().getMethod("doLogin", UserTO.class);
		try {
			userTOOutput = (UserTO) doLogin.invoke(server, userTOInput);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof Exception) {
				throw (Exception) cause;
			}
			throw (Error) cause;
		}
		if (userTOOutput == null) {
			throw new UnknownUserException("Login refused for " + userTOInput.getUserName());
		}
		logger.info("User " + userTOOutput.getUserName() + " logged in");
	}

	/** The user as the server knows it, after execute. */
	public UserTO getUserTOOutput() {
		return userTOOutput;
	}
}
