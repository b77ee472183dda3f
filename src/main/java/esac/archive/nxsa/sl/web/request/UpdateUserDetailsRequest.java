/*
 * Applies user details sent as XML to the logged-in user's UserTO and then saves that UserTO
 * through a shared service. execute parses the XML into a separate UserTO, copies each non-null
 * field onto the stored one, and calls doUpdateUserDetails, so the very object passed to the
 * constructor is changed before the update is sent.
 */
package esac.archive.nxsa.sl.web.request;

import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.nxsa.sl.web.factory.NxsaProjectClassesFactory;
import esac.archive.nxsa.sl.web.service.NxsaServiceImpl;
import esac.archive.nxsa.sl.web.util.UserUtils;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class UpdateUserDetailsRequest {

	private static Logger logger = Logger.getLogger(UpdateUserDetailsRequest.class);
	/**
	 * Created once at class load and shared by every instance.
	 */
	private static NxsaServiceImpl nxsaServiceImpl = (NxsaServiceImpl) new NxsaProjectClassesFactory().getServer();
	
	private String userDetailsXml;
	private UserTO userTO;
	
	public UpdateUserDetailsRequest(String userDetailsXml, UserTO userTO){				
		this.userDetailsXml = userDetailsXml;	
		this.userTO = userTO;
	}

	public void execute() throws Exception {

		logger.log(Level.INFO,"Creating userTO from XML received: ");
		logger.log(Level.INFO,"\t" + this.userDetailsXml);
		// Parsing comes before any change, so XML that fails to parse leaves the logged-in UserTO
		// untouched.
		UserTO userTOWithNewDetails = UserUtils.createUserTOFromXml(this.userDetailsXml, false);
		
		logger.log(Level.INFO,"Updating current userTO (logged in user) with new details");
		this.updateUserTOWithNewDetails(userTOWithNewDetails);
		
		logger.log(Level.INFO,"Calling QueryManager to perform the update");
		nxsaServiceImpl.doUpdateUserDetails(this.userTO);
	
		logger.log(Level.INFO,"End of UpdateUserDetailsRequest.execute()");
	}

	/**
	 * Merges field by field: a null in the parsed UserTO keeps the current value, while any
	 * non-null value, an empty string included, replaces it. Fields not listed here, such as the
	 * user name, are never changed by this request.
	 */
	private void updateUserTOWithNewDetails(UserTO userTOWithNewDetails) {
		if (userTOWithNewDetails.getName() != null){
			this.userTO.setName(userTOWithNewDetails.getName());
		}
		if (userTOWithNewDetails.getSurname() != null){
			this.userTO.setSurname(userTOWithNewDetails.getSurname());
		}
		if (userTOWithNewDetails.getEmail() != null){
			this.userTO.setEmail(userTOWithNewDetails.getEmail());
		}
		if (userTOWithNewDetails.getInstitute() != null){
			this.userTO.setInstitute(userTOWithNewDetails.getInstitute());
		}
		if (userTOWithNewDetails.getAddress1() != null){
			this.userTO.setAddress1(userTOWithNewDetails.getAddress1());
		}
		if (userTOWithNewDetails.getAddress2() != null){
			this.userTO.setAddress2(userTOWithNewDetails.getAddress2());
		}
		if (userTOWithNewDetails.getTown() != null){
			this.userTO.setTown(userTOWithNewDetails.getTown());
		}
		if (userTOWithNewDetails.getState() != null){
			this.userTO.setState(userTOWithNewDetails.getState());
		}
		if (userTOWithNewDetails.getZipCode() != null){
			this.userTO.setZipCode(userTOWithNewDetails.getZipCode());
		}
		if (userTOWithNewDetails.getCountry() != null){
			this.userTO.setCountry(userTOWithNewDetails.getCountry());
		}
		if (userTOWithNewDetails.getPhoneNumber() != null){
			this.userTO.setPhoneNumber(userTOWithNewDetails.getPhoneNumber());
		}
		if (userTOWithNewDetails.getFax() != null){
			this.userTO.setFax(userTOWithNewDetails.getFax());
		}
		
		
	}

}
