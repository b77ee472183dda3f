/*
 * Changes the logged-in user's password from an XML request. Execute parses the XML and takes the
 * first USER_DETAILS_XML element, then reads the username, current password and new password from
 * it. It checks that all three are present and that the username matches the logged-in user. The
 * current password is then checked through doLogin, and only after that is the new password
 * written through doUpdateUserPassword. The result is true only when that final update reports
 * success; a failed login check yields false.
 */
package esac.archive.nxsa.sl.web.service.cmd.user;

import esac.archive.absi.interfaces.common.model.exceptions.RemoteServiceException;
import esac.archive.absi.interfaces.common.model.exceptions.UnknownUserException;
import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.interfaces.sl.requestmanager.cmd.IRequestManagerCommand;
import esac.archive.nxsa.sl.web.util.Utils;

import java.io.IOException;
import java.io.StringReader;
import java.rmi.RemoteException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Encapsulate the command UpdateUserPasswordCommand
 * 
 */

public class UpdateUserPasswordCommand implements IRequestManagerCommand {
	
	
	private static Logger logger = Logger.getLogger(UpdateUserPasswordCommand.class);
	
	protected String userDetailsXml;
	/**
	 * Only the username and the three context fields copied below are read from this record; its
	 * password is never used.
	 */
	protected UserTO loggedInuserTO;

	public UpdateUserPasswordCommand(String userDetailsXml, UserTO loggedInuserTO) {
		// Validate parameters:
		if (userDetailsXml == null) {
			throw new IllegalArgumentException("userDetailsXml is null!!!");
		}
		if (loggedInuserTO == null) {
			throw new IllegalArgumentException("loggedInuserTO is null!!!");
		}
		this.userDetailsXml = userDetailsXml;
		this.loggedInuserTO = loggedInuserTO;
	}

	
	/**
	 * Each failed check throws instead of returning false. A parse failure or a user mismatch
	 * gives RemoteException, an empty username gives UnknownUserException, and an empty password
	 * field gives IllegalArgumentException.
	 */
	public Boolean execute() throws UnknownUserException, RemoteServiceException, RemoteException {
		
		logger.log(Level.DEBUG, "Into UpdateUserPasswordCommand.execute()");
		
		Boolean passwordUpdatedSuccessfully = false;
		
		Element xml;
		
		try {
			logger.log(Level.INFO,  "Loading userDetailsXml...");
			xml = loadXml(userDetailsXml);
		} catch (Exception e) {
			// Every parse problem, including a malformed document or a refused DOCTYPE, is wrapped
			// in the RMI RemoteException.
			throw new RemoteException("Could not load userDetailsXml into Element object", e);
		}
		
		// Extract values from raw XML string:
		String username = getTagValue("ldapUsername", xml);
		// When no USER_DETAILS_XML element exists, xml is null and all three values are null, so
		// the username check below fails first.
		String password = getTagValue("password", xml);
		String newPassword = getTagValue("new_password", xml);
		
		// Perform validations:
		if (username == null || username.isEmpty()) {
			// isEmpty also catches a tag present with no content, which getTagValue returns as "".
			throw new UnknownUserException("Username is null or empty");
		}
		if (password == null || password.isEmpty()) {
			throw new IllegalArgumentException("Password is null or empty");
		}
		if (newPassword == null || newPassword.isEmpty()) {
			throw new IllegalArgumentException("New password is null or empty");
		}
		
		logger.log(Level.INFO, "Checking that username [" + username +"] for which the password will be updated matches the one logged in");
		// Comparison is exact and case-sensitive: "Bob" does not match a session user "bob".
		if (!username.equals(loggedInuserTO.getUserName())) {
			String errMsg = "Users don't match: username to be updated = [" + username +"]. Username logged in = [" + loggedInuserTO.getUserName() + "]"; 
			logger.log(Level.ERROR, errMsg);
			throw new RemoteException(errMsg);
		}
		
		// Check that the current username and password are correct:
		logger.log(Level.DEBUG, "Validating current password for username [" + username + "]");
		// The current password is checked by a fresh login attempt; the copied DNS name, site and
		// environment give that attempt the same context as the session.
		UserTO inputUserTO = new UserTO(username, password);
		inputUserTO.setDnsName(loggedInuserTO.getDnsName());
		inputUserTO.setInternetSite(loggedInuserTO.getInternetSite());
		inputUserTO.setEnvironment(loggedInuserTO.getEnvironment());
		
		// Login to validate username and password:
		UserTO validatedUserTO = Utils.getQueryManager().doLogin(inputUserTO);
		
		// If validation was OK, update password:
		if (validatedUserTO != null) {
			logger.log(Level.INFO, "Current password is correct. Proceeding with password update");
			// Unlike the current password above, the new one goes through setPassword with the
			// flag set to true. The value read back by getPassword is what reaches the database.
			boolean encryptPassword = true;
			UserTO userTOWithNewPassword = new UserTO();
			userTOWithNewPassword.setUserName(username);
			userTOWithNewPassword.setPassword(newPassword, encryptPassword);
			// Update the password in the database:
			passwordUpdatedSuccessfully = Utils.getQueryManager().doUpdateUserPassword(userTOWithNewPassword.getUserName(), userTOWithNewPassword.getPassword());
			if (passwordUpdatedSuccessfully) {
				logger.log(Level.INFO, "Password updated successfully");
			} else {
				logger.log(Level.INFO, "Password NOT updated successfully");
			}
		}
		// A null from doLogin leaves this false, with nothing updated; exceptions from doLogin
		// propagate instead.
		return passwordUpdatedSuccessfully;
	}
	
	/**
	 * Returns the first USER_DETAILS_XML element anywhere in the document, at any depth, or null
	 * when none exists.
	 */
	private Element loadXml(String userDetailsXml) throws SAXException,
			IOException, ParserConfigurationException {
		Element xmlElement = null;

		InputSource is = new InputSource(new StringReader(userDetailsXml));

		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// Reject DTDs so that external entities cannot be resolved:
		dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		dbFactory.setExpandEntityReferences(false);
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

		Document doc = dBuilder.parse(is);
		// normalize merges adjacent text nodes, so getTagValue's first child holds the whole text
		// of a plain element.
		doc.getDocumentElement().normalize();

		NodeList nList = doc.getElementsByTagName("USER_DETAILS_XML");

		// getElementsByTagName yields only elements, so the type check always passes and the loop
		// returns on its first item when there is one.
		for (int temp = 0; temp < nList.getLength(); temp++) {
			Node nNode = nList.item(temp);
			if (nNode.getNodeType() == Node.ELEMENT_NODE) {
				xmlElement = (Element) nNode;
				return xmlElement;
			}
		}

		return xmlElement;
	}

	/**
	 * The lookup searches all descendants, not only direct children. The value is the first child
	 * node's value. For example, <password>abc</password> gives "abc", <password/> gives "", and
	 * <password><x/>abc</password> gives null, because an element node has no node value, so the
	 * validation rejects it.
	 */
	private String getTagValue(String sTag, Element eElement) {
		// a missing element or tag gives null, which the validations refuse
		Node tag = eElement == null ? null : eElement.getElementsByTagName(sTag).item(0);
		if (tag == null)
			return null;
		NodeList nlList = tag.getChildNodes();
		Node nValue = nlList.item(0);
		if (nValue == null)
			return "";
		return nValue.getNodeValue();
	}
	
	
}
