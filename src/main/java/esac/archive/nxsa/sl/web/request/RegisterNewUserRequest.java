/*
 * Registers a new user by passing a UserTO to a service shared by all requests; a null UserTO is
 * rejected with IOException before the service is reached, and the service's
 * UserAlreadyExistsException propagates to the caller.
 */
package esac.archive.nxsa.sl.web.request;

import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.nxsa.common.model.exceptions.UserAlreadyExistsException;
import esac.archive.nxsa.sl.web.factory.NxsaProjectClassesFactory;
import esac.archive.nxsa.sl.web.service.NxsaServiceImpl;

import java.io.IOException;

import org.apache.log4j.Logger;

public class RegisterNewUserRequest {
	
	private static Logger logger = Logger.getLogger(RegisterNewUserRequest.class);
	
	/**
	 * Created once at class load and shared by every instance.
	 */
	private static NxsaServiceImpl nxsaServiceImpl = (NxsaServiceImpl) new NxsaProjectClassesFactory().getServer();
	
	private UserTO userTO;
	
	public RegisterNewUserRequest(UserTO userTO){
		this.userTO = userTO;
	}
	
	public void execute() throws UserAlreadyExistsException, Exception {
		logger.info("Into RegisterNewUserRequest.execute()");
		if (this.userTO == null){
			throw new IOException("UserTO is null!!!");
		}
		nxsaServiceImpl.doRegisterNewUser(this.userTO);
	}
}
