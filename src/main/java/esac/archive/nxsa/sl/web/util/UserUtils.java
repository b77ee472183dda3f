/*
 * Static helpers for the web layer's handling of users. They parse user-detail XML into UserTO or
 * UserExtendedTO objects and write UserExtendedTO objects back out as XML. They build and read
 * encrypted credential cookies, and decide guest, XAT-admin and observation access. They also
 * record user actions together with data taken from the HTTP request. The cookie writers and the
 * cookie reader share one format, "username|password|server host", encrypted with Crypt. The
 * reader accepts only cookies whose host token matches this server. Remote lookups go through
 * Utils' query manager or service. The class holds no state besides its logger.
 */
package esac.archive.nxsa.sl.web.util;

import esac.archive.absi.interfaces.common.model.exceptions.RemoteServiceException;
import esac.archive.absi.interfaces.common.model.exceptions.UnknownUserException;
import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.modules.cl.aio.util.Crypt;
import esac.archive.absi.modules.cl.aio.util.EnvironmentDefs;
import esac.archive.absi.modules.common.querybean.exceptions.InvalidLiteralItemException;
import esac.archive.nxsa.common.model.transferobjects.ObservationTO;
import esac.archive.nxsa.common.model.transferobjects.ProposalTO;
import esac.archive.nxsa.common.model.transferobjects.UserExtendedTO;
import esac.archive.nxsa.sl.web.service.cmd.user.LogUserActionCommand;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class UserUtils {

	private final static Logger logger = Logger.getLogger(UserUtils.class);

	/**
	 * Looks the user up by username through the query manager. Both checked lookup failures,
	 * remote error and unknown user, come back as IOException with the cause attached, so callers
	 * handle a single exception type.
	 */
	public static UserExtendedTO populateUserExtendedTO(String userName) throws IOException {
		
		UserExtendedTO userExtendedTO = null;
		try {
			userExtendedTO = Utils.getQueryManager().doQueryUserByUsername(userName);
		} catch (RemoteServiceException e) {
			throw new IOException("Error retrieving user details from query manager", e);
		} catch (UnknownUserException e) {
			throw new IOException("Unknown User Exception retrieving user details from query manager", e);
		}
		return userExtendedTO;
	}

	/**
	 * True only when the name exactly equals the configured default username. A null name returns
	 * false instead of throwing.
	 */
	public static boolean isGuestUser(String username) {
		boolean isGuestUser = false;
		if (username != null && username.equals(EnvironmentDefs.getDEFAULT_USERNAME()))
			isGuestUser = true;
		return isGuestUser;
	}

	/**
	 * A null user or the guest user is answered false locally, without a remote call. Only other
	 * users are checked by the NXSA service. Any exception from that check, including a runtime
	 * one, is rethrown as IOException.
	 */
	public static boolean isXatAdminUser(UserTO userTO) throws IOException {
		boolean isXatAdminUser = false;
		try {

			if (userTO == null || isGuestUser(userTO.getUserName()))
				isXatAdminUser = false;
			else {
				logger.log(Level.INFO, "\tObs is proprietary. Checking if user [" + userTO.getUserName()
						+ "] is an XAT admin user");
				isXatAdminUser = Utils.getNxsaService().doCheckUserIsXatAdmin(userTO);
			} 
		} catch (Exception e) {
			throw new IOException("Error checking if user is XAT Admin", e);
		}
		return isXatAdminUser;
	}

	/**
	 * Writes a plain-text body with the non-standard status 815. The writer is flushed and closed
	 * in the finally block even if writing fails. Failures there are only logged, so this method
	 * throws only if getWriter itself fails.
	 */
	public static void sendLogInRequiredResponse(HttpServletResponse response) throws IOException {
		PrintWriter out = response.getWriter();

		response.setContentType("text/plain");
		try {
			response.setStatus(815);
			out.println("User must be logged in to perform this action");
		} catch (Exception e) {
			logger.log(Level.ERROR, "Exception writing HTTP response object", e);
		} finally {
			try {
				out.flush();
				out.close();
			} catch (Exception e) {
				logger.log(Level.ERROR, "Exception closing PrintWriter", e);
			}
		}
	}
	
	/**
	 * Parses the XML with external entities and external DTD loading switched off, then builds one
	 * UserTO per USER_DETAILS_XML element. Each element found overwrites the previous result, so
	 * with several elements the last one wins. With none, null is returned.
	 */
	public static UserTO createUserTOFromXml(String userDetailsXml, boolean includePasswordField)
			throws SAXException, IOException, ParserConfigurationException {

		InputSource is = new InputSource(new StringReader(userDetailsXml));

		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities or DTDs
		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		Document doc = dBuilder.parse(is);

		// Merges adjacent text nodes, so getTagValue's first-child read gets each field's whole
		// text.
		doc.getDocumentElement().normalize();

		NodeList nList = doc.getElementsByTagName("USER_DETAILS_XML");

		UserTO userTO = null;
		for (int temp = 0; temp < nList.getLength(); temp++) {

			Node nNode = nList.item(temp);
			if (nNode.getNodeType() == Node.ELEMENT_NODE) {
				Element eElement = (Element) nNode;
				userTO = createUserTOFromElement(eElement, includePasswordField);
			}
		}

		return userTO;
	}

	/**
	 * Same parsing and last-element-wins rule as createUserTOFromXml, but builds a UserExtendedTO.
	 * This adds oldUsername and the is_pi flag, which can raise ParseException.
	 */
	public static UserExtendedTO createUserExtendedTOFromXml(String userDetailsXml, boolean includePasswordField)
			throws SAXException, IOException, ParserConfigurationException, ParseException {

		InputSource is = new InputSource(new StringReader(userDetailsXml));

		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities or DTDs
		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		Document doc = dBuilder.parse(is);

		doc.getDocumentElement().normalize();

		NodeList nList = doc.getElementsByTagName("USER_DETAILS_XML");

		UserExtendedTO userExtendedTO = null;
		for (int temp = 0; temp < nList.getLength(); temp++) {

			Node nNode = nList.item(temp);
			if (nNode.getNodeType() == Node.ELEMENT_NODE) {
				Element eElement = (Element) nNode;
				userExtendedTO = createUserExtendedTOFromElement(eElement, includePasswordField);
			}
		}

		return userExtendedTO;
	}

	/**
	 * Copies the thirteen profile fields from child tags of the element. The password tag is read
	 * only when includePasswordField is true, so callers that don't want it need not send it.
	 * Every other listed tag must be present.
	 */
	private static UserTO createUserTOFromElement(Element domElement, boolean includePasswordField) {
		
		UserTO userTO = new UserTO();
		
		userTO.setUserName(getTagValue("ldapUsername", domElement));
		userTO.setName(getTagValue("name", domElement));
		userTO.setSurname(getTagValue("surname", domElement));
		userTO.setEmail(getTagValue("email", domElement));
		userTO.setInstitute(getTagValue("institute", domElement));
		userTO.setAddress1(getTagValue("address1", domElement));
		userTO.setAddress2(getTagValue("address2", domElement));
		userTO.setTown(getTagValue("town", domElement));
		userTO.setState(getTagValue("state", domElement));
		userTO.setZipCode(getTagValue("zipcode", domElement));
		userTO.setCountry(getTagValue("country", domElement));
		userTO.setPhoneNumber(getTagValue("phone", domElement));
		userTO.setFax(getTagValue("fax", domElement));
		
		if (includePasswordField)
			userTO.setPassword(getTagValue("password", domElement));

		return userTO;
	}

	private static UserExtendedTO createUserExtendedTOFromElement(Element domElement, boolean includePasswordField)
			throws ParseException {
		
		UserExtendedTO userExtendedTO = new UserExtendedTO();
		
		userExtendedTO.setUserName(getTagValue("ldapUsername", domElement));
		userExtendedTO.setOldUsername(getTagValue("oldUsername", domElement));
		userExtendedTO.setName(getTagValue("name", domElement));
		userExtendedTO.setSurname(getTagValue("surname", domElement));
		userExtendedTO.setEmail(getTagValue("email", domElement));
		userExtendedTO.setInstitute(getTagValue("institute", domElement));
		userExtendedTO.setAddress1(getTagValue("address1", domElement));
		userExtendedTO.setAddress2(getTagValue("address2", domElement));
		userExtendedTO.setTown(getTagValue("town", domElement));
		userExtendedTO.setState(getTagValue("state", domElement));
		userExtendedTO.setZipCode(getTagValue("zipcode", domElement));
		userExtendedTO.setCountry(getTagValue("country", domElement));
		userExtendedTO.setPhoneNumber(getTagValue("phone", domElement));
		userExtendedTO.setFax(getTagValue("fax", domElement));
		
		if (includePasswordField)
			userExtendedTO.setPassword(getTagValue("password", domElement));
		
		// Boolean.valueOf gives true only for "true" in any letter case. An empty tag or any other
		// text gives false.
		Boolean isPI = Boolean.valueOf(getTagValue("is_pi", domElement));
		userExtendedTO.setIsPI(isPI);
		
		return userExtendedTO;
	}

	/**
	 * Returns the text of the first descendant with the given tag name, searching at any depth. An
	 * empty element such as <fax/> has no child node, so it yields "" rather than null. The tag
	 * itself must exist under the element.
	 */
	private static String getTagValue(String sTag, Element eElement) {
		NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();
		Node nValue = nlList.item(0);
		if (nValue == null)
			return "";
		else
			return nValue.getNodeValue();
	}

	/**
	 * Builds a cookie named JSESSIONID whose value is Crypt-encrypted "username|password|server
	 * host". createUserTOFromHttpRequestCookies later splits that value on "|". The path "/" sends
	 * it to every path on this host.
	 */
	public static Cookie createUserCookie(String username, String password, Boolean rememberMe) throws Exception {
		
		String cookieValue = new Crypt().encrypt(username + "|" + password + "|" + EnvironmentDefs.getSERVERHOST());
		Cookie userCookie = new Cookie("JSESSIONID", cookieValue);
		userCookie.setPath("/");
		
		// A "remember me" cookie lives 60*60*24*14 = 1,209,600 seconds, i.e. 14 days. A null or
		// false flag gives max age -1, which makes it a browser-session cookie.
		if (rememberMe != null && rememberMe.equals(Boolean.TRUE)) {
			userCookie.setMaxAge(60*60*24*14);
		}
		else
			userCookie.setMaxAge(-1);
		logger.debug("Cookie created. MaxAge = " + userCookie.getMaxAge());
		
		return userCookie;
	}
	
	/**
	 * Builds the guest user's cookie in the same three-part format. The default password is first
	 * passed through UserTO.encrypt before the whole value is encrypted. If encryption throws, the
	 * error is logged and a cookie with an empty value is still returned.
	 */
	public static Cookie createGuestUserCookie(){
		String cookieValue = "";
		try {
			cookieValue = new Crypt().encrypt(EnvironmentDefs.getDEFAULT_USERNAME() + "|" + UserTO.encrypt(EnvironmentDefs.getDEFAULT_AIOPASSWORD()) + "|" + EnvironmentDefs.getSERVERHOST());
		} catch(Exception e){
			logger.error("Problems crypting credentials", e);
		}
		
		Cookie userCookie = new Cookie("JSESSIONID", cookieValue);
		userCookie.setVersion(1);
		userCookie.setPath("/");
		userCookie.setMaxAge(-1);
		return userCookie;
	}
	

	
	/**
	 * Writes one user as a <user> root holding the fields from appendUserProperties, serialized
	 * with the DOM Load-and-Save serializer.
	 */
	public static String createXmlFromUserExtendedTO(UserExtendedTO userExtendedTOPopulated)
			throws ParserConfigurationException, IOException {
		// Create DOcument
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		Document doc = docBuilder.newDocument();

		Element rootElement = doc.createElement("user");
		doc.appendChild(rootElement);

		appendUserProperties(userExtendedTOPopulated, doc, rootElement);

		DOMImplementationLS domImplementation = (DOMImplementationLS) doc.getImplementation();
		LSSerializer lsSerializer = domImplementation.createLSSerializer();
		String xmlAsString = lsSerializer.writeToString(doc);

		return xmlAsString;
	}
	
	/**
	 * Writes a <user_list> root with one <user> child per list entry, in list order. An empty list
	 * gives an empty <user_list>.
	 */
	public static String createXmlFromUserExtendedTOList(List<UserExtendedTO> userExtendedTOList)
			throws ParserConfigurationException, IOException {
		// Create DOcument
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		Document doc = docBuilder.newDocument();

		Element userListElement = doc.createElement("user_list");
		doc.appendChild(userListElement);

			for (UserExtendedTO userExtendedTO: userExtendedTOList) {
				Element userElement = doc.createElement("user");
				userListElement.appendChild(userElement);
				appendUserProperties(userExtendedTO, doc, userElement);
			}

		DOMImplementationLS domImplementation = (DOMImplementationLS) doc.getImplementation();
		LSSerializer lsSerializer = domImplementation.createLSSerializer();
		String xmlAsString = lsSerializer.writeToString(doc);

		return xmlAsString;
	}
	
	/**
	 * Child order is fixed: the fourteen text fields, then the privileged, XAT-admin and PI flags,
	 * then the dates, then the optional proposal and observation lists. The three flag getters
	 * must not return null, since toString is called on each.
	 */
	private static void appendUserProperties(UserExtendedTO userExtendedTOPopulated, Document doc, Element parentElement) {
		
		appendUserProperty(doc, parentElement, "ldapUsername", userExtendedTOPopulated.getUserName());
		appendUserProperty(doc, parentElement, "oldUsername", userExtendedTOPopulated.getOldUsername());
		appendUserProperty(doc, parentElement, "name", userExtendedTOPopulated.getName());
		appendUserProperty(doc, parentElement, "surname", userExtendedTOPopulated.getSurname());
		appendUserProperty(doc, parentElement, "email", userExtendedTOPopulated.getEmail());
		appendUserProperty(doc, parentElement, "institute", userExtendedTOPopulated.getInstitute());
		appendUserProperty(doc, parentElement, "address1", userExtendedTOPopulated.getAddress1());
		appendUserProperty(doc, parentElement, "address2", userExtendedTOPopulated.getAddress2());
		appendUserProperty(doc, parentElement, "town", userExtendedTOPopulated.getTown());
		appendUserProperty(doc, parentElement, "state", userExtendedTOPopulated.getState());
		appendUserProperty(doc, parentElement, "zipcode", userExtendedTOPopulated.getZipCode());
		appendUserProperty(doc, parentElement, "country", userExtendedTOPopulated.getCountry());
		appendUserProperty(doc, parentElement, "phone", userExtendedTOPopulated.getPhoneNumber());
		appendUserProperty(doc, parentElement, "fax", userExtendedTOPopulated.getFax());

		appendUserProperty(doc, parentElement, "is_privileged", userExtendedTOPopulated.getIsPrivileged().toString());
		appendUserProperty(doc, parentElement, "is_xat_admin", userExtendedTOPopulated.getIsXatAdmin().toString());
		appendUserProperty(doc, parentElement, "is_pi", userExtendedTOPopulated.getIsPI().toString());
		
		// A missing date still produces its element, with empty text, so readers always find
		// last_login and register_date. The date text comes from toString, not from a fixed date
		// format.
		if (userExtendedTOPopulated.getLastLogin() != null)
			appendUserProperty(doc, parentElement, "last_login", userExtendedTOPopulated.getLastLogin().toString());
		else
			appendUserProperty(doc, parentElement, "last_login", "");
		
		if (userExtendedTOPopulated.getRegisterDate() != null)
			appendUserProperty(doc, parentElement, "register_date", userExtendedTOPopulated.getRegisterDate().toString());
		else
			appendUserProperty(doc, parentElement, "register_date", "");
		
		List<ProposalTO> proposalTOList = userExtendedTOPopulated.getProposalTOList();
		// The proposal and observation list elements are added only when the list is non-null and
		// non-empty. Readers must treat an absent list element as "none".
		if (proposalTOList != null && !proposalTOList.isEmpty()) {
			Element proposalListElement = doc.createElement("proposal_list");
			for (ProposalTO proposalTO: proposalTOList) {
				Element proposalIdElement = doc.createElement("proposal_id");
				proposalIdElement.appendChild(doc.createTextNode(proposalTO.getProposalId()));
				proposalListElement.appendChild(proposalIdElement);
			}
			parentElement.appendChild(proposalListElement);
		}
			
			
		List<ObservationTO> observationTOList = userExtendedTOPopulated.getObservationTOList();
		if (observationTOList != null && !observationTOList.isEmpty()) {
			Element observationListElement = doc.createElement("observation_list");
			for (ObservationTO observationTO: observationTOList) {
				Element observationIdElement = doc.createElement("observation_id");
				observationIdElement.appendChild(doc.createTextNode(observationTO.getObservationId()));
				observationListElement.appendChild(observationIdElement);	
			}
			parentElement.appendChild(observationListElement);
		}
	}

	/**
	 * Adds <tagName>tagValue</tagName> under the parent. Escaping of markup characters is left to
	 * the serializer.
	 */
	private static void appendUserProperty(Document doc, Element parentElement, String tagName, String tagValue) {
		Element element = doc.createElement(tagName);
		element.appendChild(doc.createTextNode(tagValue));
		parentElement.appendChild(element);
	}
	
	/**
	 * With start and end both 0 and the letters and numbers flags set, commons-lang draws from the
	 * ASCII range and keeps only letters and digits. The source is a new SecureRandom. Length 0
	 * gives an empty string; a negative length throws IllegalArgumentException.
	 */
	public static String generateRandomPassword(int length) {
		return RandomStringUtils.random(length, 0, 0, true, true, null, new SecureRandom());
	}
	
	/**
	 * Rebuilds the caller's credentials from the request cookies. Every cookie is tried, and the
	 * last one that decrypts to exactly three tokens with this server's host wins. If none match,
	 * the default username and password are used.
	 */
	public static UserTO createUserTOFromHttpRequestCookies(Cookie[] cookieArray) {
		String cookieValue = ""; 
		String username = "";
		String password = "";
		boolean cookiePresent = false;
		
		if (cookieArray != null){
			for (int i = 0; i < cookieArray.length; i++) {
				Cookie tmpCookie = cookieArray[i];
				try {
					// Cookies that fail to decrypt, including unrelated cookies, throw here. The
					// empty catch then moves on to the next cookie.
					cookieValue = new Crypt().decrypt(tmpCookie.getValue());
					StringTokenizer st = new StringTokenizer(cookieValue, "|");
					int totalTokens = st.countTokens();
					// StringTokenizer drops empty tokens, so a value with an empty username or
					// password, such as "bob||host", counts 2 tokens and is ignored. A "|" inside
					// a field also changes the count.
					if (totalTokens == 3) {
						String usernameTmp = st.nextToken();
						String passwordTmp = st.nextToken();
						String hostNameTmp = st.nextToken();
						if (hostNameTmp.equals(EnvironmentDefs.getSERVERHOST())){
							username = usernameTmp;
							password = passwordTmp;
							cookiePresent = true;
						}
					}
				} catch (Exception e) {
					
				}
			}
		}
		if (!cookiePresent){
			username = EnvironmentDefs.getDEFAULT_USERNAME();
			password = EnvironmentDefs.getDEFAULT_AIOPASSWORD();
		}
		UserTO userTO = new UserTO(username, password);
		// the cookie holds the stored form of the password
		userTO.setPassword(password, !cookiePresent);
		return userTO;
		
	}
	/**
	 * Decision order: an ID starting with "9" and exactly 10 characters long is always accessible.
	 * Otherwise the proprietary end date is taken from the argument, or looked up when null. A
	 * date already in the past opens access to everyone. Before that date, guests and a null user
	 * are refused, and other users are checked by the service. For example, a date one day in the
	 * future and a logged-in user reach the service call.
	 */
	public static boolean hasUserAccessToObservation(String observationId, Date propEndDate, UserTO userTO) throws InvalidLiteralItemException, ParseException, Exception, IOException, UnknownUserException, RemoteServiceException {
		
		boolean hasAccess = false;
		
		if (observationId.startsWith("9") && (observationId.length() == 10))
			return true;
		
		if (propEndDate == null) {
			propEndDate = ObservationUtils.getProprietaryEndDateFromObservationId(observationId);
			// Without an end date access cannot be decided, so this is reported as IOException
			// rather than guessed.
			if (propEndDate == null)
				throw new IOException("propEndDate not found for Observation ID = " + observationId);
		}
		
		if (propEndDate.before(new Date())) {
			hasAccess = true;
		}
		else {
			if (userTO == null || isGuestUser(userTO.getUserName()))
				hasAccess = false;
			else {
				logger.log(Level.INFO, "\tObs is proprietary. Checking if user [" + userTO.getUserName()
						+ "] has access to observation = " + observationId);
				
				hasAccess = Utils.getNxsaService().doCheckUserHasAccessToObservation(observationId, userTO);
			} 
		}
		
		return hasAccess;
	}
	
	/**
	 * Fills internet site, DNS name and environment on the given UserTO, changing the caller's
	 * object.
	 */
	public static void addUserStatisticsInfoFromRequest(HttpServletRequest request, UserTO userTO) {
		// The X-Forwarded-For header, when present, is stored unchanged, so a proxy chain like "a,
		// b" is kept as one string. Only a missing header falls back to the socket's remote
		// address.
		String ip = request.getHeader("X-Forwarded-For");
		logger.info("ipAddress obtained from request.getHeader(): [" + ip + "]");
		
		if (ip == null) {
			ip = request.getRemoteAddr();
			logger.info("ipAddress is null, getting it from request.getRemoteAddr(): " + ip);
		}
		userTO.setInternetSite(ip);
		
		
		//Get DNS name.
		try {
			// getHostName makes a reverse DNS lookup and can block. If resolution throws, for
			// example on a multi-address header value, the DNS name is left unset and only a
			// warning is logged.
			InetAddress inetAddress = InetAddress.getByName(ip);
			String dnsName = inetAddress.getHostName();
			logger.info("ipAddress: " + ip + "/DnsName: " + dnsName);
			userTO.setDnsName(dnsName);
		} catch (Exception e) {
			logger.warn("InetAdress (DNS name) cannot be obtained from user's ip address");
		}
		// The User-Agent header goes into environment and is null when the client sent none.
		userTO.setEnvironment(request.getHeader("user-agent"));
	}
	
	/**
	 * Statistics are added to userTO before the command is built, so the logged action carries IP,
	 * DNS name and user agent. Any failure in the command is logged with the action name and
	 * rethrown as IOException.
	 */
	public static void logUserAction(UserTO userTO, String userAction, HttpServletRequest request) throws IOException {
		logger.log(Level.INFO, "Logging action [" + userAction + "] for user " + userTO.getUserName());
		addUserStatisticsInfoFromRequest(request, userTO);
		try {
			LogUserActionCommand logUserAccessCommand = new LogUserActionCommand(Utils.getQueryManager(), userTO, userAction);
			logUserAccessCommand.execute();
		} catch (Exception e) {
			logger.log(Level.ERROR, "Error logging " + userAction + " action for user " + userTO.getUserName(), e);
			throw new IOException(e);
		}
	}
}
