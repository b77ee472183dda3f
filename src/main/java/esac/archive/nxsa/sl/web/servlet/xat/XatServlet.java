/*
 * Receives administrative actions by HTTP POST, identifies the caller from request cookies, and
 * rejects anyone who is not a XAT admin. It then dispatches on the XAT_ACTION parameter to one
 * private handler per action. A handler reads its request parameters, some of them encrypted and
 * encoded XML that Utils decodes into transfer objects. It runs one command object or the
 * proprietary-date calculation and answers with a plain-text body and a 9xx status chosen per
 * action. The only state shared across requests is the static logger and email sender, so handlers
 * keep everything else in locals.
 */
package esac.archive.nxsa.sl.web.servlet.xat;

import com.googlecode.gwt.crypto.bouncycastle.InvalidCipherTextException;

import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.modules.cl.aio.servlet.AIOServlet;
import esac.archive.nxsa.common.model.transferobjects.ObservationTO;
import esac.archive.nxsa.common.model.transferobjects.UserExtendedTO;
import esac.archive.nxsa.sl.web.service.cmd.xat.XatGrantObservationAccessToUserCommand;
import esac.archive.nxsa.sl.web.service.cmd.xat.XatGrantProposalToUserCommand;
import esac.archive.nxsa.sl.web.service.cmd.xat.XatQueryObservationAccessByObsIdCommand;
import esac.archive.nxsa.sl.web.service.cmd.xat.XatQueryUserListByUserParamsCommand;
import esac.archive.nxsa.sl.web.service.cmd.xat.XatRevokeObservationAccessToUserCommand;
import esac.archive.nxsa.sl.web.service.cmd.xat.XatUpdateObservationPropEndDatesCommand;
import esac.archive.nxsa.sl.web.service.cmd.xat.XatUpdateUserDetailsCommand;
import esac.archive.nxsa.sl.web.servlet.xat.propdates.CalculatePropEndDates;
import esac.archive.nxsa.sl.web.servlet.xat.propdates.model.Output;
import esac.archive.nxsa.sl.web.util.ConfigProperties;
import esac.archive.nxsa.sl.web.util.ObservationUtils;
import esac.archive.nxsa.sl.web.util.UserUtils;
import esac.archive.nxsa.sl.web.util.Utils;
import esac.archive.nxsa.sl.web.util.email.EmailSender;
import esac.archive.nxsa.sl.web.util.email.EmailSenderException;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Concurrent requests reach the same servlet instance, which is why no request data is stored in
 * fields.
 */
public class XatServlet extends AIOServlet {


	private static final long 		serialVersionUID 		= -7252574661478602963L;

    private static final Logger logger = Logger.getLogger(XatServlet.class);

    /**
     * Static fields initialise in textual order at class load, so smtpServer, from and xatAdmin
     * must stay declared above emailSender or it would be built with nulls.
     */
    private static String smtpServer 	= ConfigProperties.getProperty("email.smtp.server");
    private static String from 			= "noreply@mail.example";
    private static String xatAdmin 		= ConfigProperties.getProperty("email.xat.admin");
    /**
     * A single sender built once from configuration and reused by every request that triggers a
     * non-admin warning.
     */
    private static EmailSender emailSender = new EmailSender(smtpServer, from, xatAdmin);

	/**
	 * GET only logs; no status or body is set, so the client receives the container's default
	 * empty 200 reply.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		logger.info("Into XatServlet.doGet()");

		logger.info("All XAT action to be requested via POST");
	}

	/**
	 * Order matters: admin check first, then the mandatory action parameter, then dispatch. A
	 * handler can therefore assume its caller is an admin, and it gets that caller's UserTO for
	 * passing to the commands.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		logger.info("");
		logger.info("");
		logger.info("--------------------------------------------------------------------------------------");
		logger.info("");
		logger.info("Into XatServlet.doPost()");
		logger.info("");

		// The admin identity comes only from the cookies; the statistics call adds request details
		// to the same object before it is checked and handed to the handlers.
		UserTO xatAdminUserTO = UserUtils.createUserTOFromHttpRequestCookies(request.getCookies());
		UserUtils.addUserStatisticsInfoFromRequest(request, xatAdminUserTO);

		// Only XAT admins may use this servlet; others are reported by email
		if (!UserUtils.isXatAdminUser(xatAdminUserTO)) {
			String errMsg = "Non-XAT admin [" + xatAdminUserTO.getUserName() + "] trying to use XAT functionality";
			logger.info(errMsg);
			try {
				emailSender.send("Warning: Non-XAT admin [" + xatAdminUserTO.getUserName() + "] trying to use XAT functionality",
						// a form POST has no query string (a null mail text fails the send)
						request.getQueryString() != null ? request.getQueryString() : "XAT_ACTION=" + request.getParameter("XAT_ACTION"));
			} catch (EmailSenderException e) {
				logger.error("Unable to send email from XAT servlet", e);
			}
			// The rejected caller gets no status or body; the only trace is the log line and the
			// warning email.
			return;
		}


		String xatAction = request.getParameter("XAT_ACTION");
		logger.info("xatAction = " + xatAction);
		// The check runs after the admin check, so a non-admin without XAT_ACTION is still
		// reported by email rather than getting this exception.
		if (xatAction == null) {
			String errMsg = "Error: XAT_ACTION param is mandatory";
			logger.error(errMsg);
			throw new ServletException(errMsg);
		}
		// Upper-casing does not affect the match below, because every comparison uses
		// equalsIgnoreCase; "grant_observation_access_to_user" selects the same handler as the
		// upper-case form.
		xatAction = request.getParameter("XAT_ACTION").toUpperCase();

		if (xatAction.equalsIgnoreCase("GRANT_OBSERVATION_ACCESS_TO_USER")) {
			doXatGrantObservationAccessToUser(xatAdminUserTO, request, response);
		} else if (xatAction.equalsIgnoreCase("REVOKE_OBSERVATION_ACCESS_TO_USER")) {
			doXatRevokeObservationAccessToUser(xatAdminUserTO, request, response);
		} else if (xatAction.equalsIgnoreCase("QUERY_OBSERVATION_ACCESS_BY_OBS_ID")) {
			doXatQueryObservationAccessByObsId(xatAdminUserTO, request, response);
		} else if (xatAction.equalsIgnoreCase("RUN_PROPRIETARY_DATES_CALCULATION")) {
			doXatRunProprietaryDatesCalculation(xatAdminUserTO, request, response);
		} else if (xatAction.equalsIgnoreCase("UPDATE_PROP_END_DATE_BATCH")) {
			doXatUpdateObservationProprietaryEndDates(xatAdminUserTO, request, response);
		} else if (xatAction.equalsIgnoreCase("QUERY_USER_LIST_BY_FILTER")) {
			doXatQueryUserListByFilter(xatAdminUserTO, request, response);
		}  else if (xatAction.equalsIgnoreCase("XAT_UPDATE_USER_DETAILS")) {
			doXatUpdateUserDetails(xatAdminUserTO, request, response);
		}  else if (xatAction.equalsIgnoreCase("ADD_PROPOSAL_TO_USER")) {
			doXatGrantProposalAccessToUser(xatAdminUserTO, request, response);
		} else {
			// An unrecognised action only logs a warning; no status or body is written for it.
			logger.warn("Unknown option for parameter SUBMIT: " + xatAction);
		}
	}


	/**
	 * Only USERNAME and OBSERVATION_ID are checked; EMAIL may be absent and is passed to the
	 * command as null. A missing mandatory parameter throws before any response is written,
	 * whereas a command failure first sends 901 and then rethrows.
	 */
	private void doXatGrantObservationAccessToUser(UserTO xatAdminUserTO, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		logger.log(Level.INFO, "Into doXatGrantObservationAccessToUser()");

		String 	username 		= request.getParameter("USERNAME");
		String 	obsId 			= request.getParameter("OBSERVATION_ID");
		String  email			= request.getParameter("EMAIL");

		if ((username == null) || (obsId == null))
			throw new ServletException("Error: USERNAME and OBSERVATION_ID params are mandatory for this action");

		try {
			// On success the status is 900 with an empty body; the even and odd pairs 900/901,
			// 902/903 and so on mark success and failure of one action throughout this class.
			XatGrantObservationAccessToUserCommand xatGrantObservationAccessToUserCommand = new XatGrantObservationAccessToUserCommand(xatAdminUserTO, obsId, username, email);
			xatGrantObservationAccessToUserCommand.execute();
			logger.log(Level.INFO, "XatGrantObservationAccessToUser executed");
			sendResponse(response, 900, "");
		} catch (Exception e) {
			logger.log(Level.ERROR, "Error granting observation access to user", e);
			sendErrorResponse(response, 901, "Error granting observation access to user");
			throw new ServletException("Error granting observation access to user", e);
		}
	}

	/**
	 * Same shape as the grant handler without the email parameter; it answers 902 on success or
	 * 903 followed by a ServletException.
	 */
	private void doXatRevokeObservationAccessToUser(UserTO xatAdminUserTO, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		logger.log(Level.INFO, "Into doXatRevokeObservationAccessToUser()");

		String 	username 		= request.getParameter("USERNAME");
		String 	obsId 			= request.getParameter("OBSERVATION_ID");

		if ((username == null) || (obsId == null))
			throw new ServletException("Error: USERNAME and OBSERVATION_ID params are mandatory for this action");

		try {
			XatRevokeObservationAccessToUserCommand xatRevokeObservationAccessToUserCommand = new XatRevokeObservationAccessToUserCommand(xatAdminUserTO, obsId, username);
			xatRevokeObservationAccessToUserCommand.execute();
			logger.log(Level.INFO, "XatRevokeObservationAccessToUser executed");
			sendResponse(response, 902, "");
		} catch (Exception e) {
			logger.log(Level.ERROR, "Error revoking observation access to user", e);
			sendErrorResponse(response, 903, "Error revoking observation access to user");
			throw new ServletException("Error revoking observation access to user", e);
		}
	}

	/**
	 * The reply body lists one username per line. For a result of ["anna", "ben"] the body is
	 * "anna\nben\n"; for an empty list it is "" with status 904.
	 */
	private void doXatQueryObservationAccessByObsId(UserTO xatAdminUserTO, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		logger.log(Level.INFO, "Into doXatQueryObservationAccessByObsId()");

		String obsId = request.getParameter("OBSERVATION_ID");

		if (obsId == null)
			throw new ServletException("Error: OBSERVATION_ID param is mandatory for this action");

		try {
			logger.log(Level.INFO, "Retrieving users with access to obs ID: " + obsId + "...");
			XatQueryObservationAccessByObsIdCommand queryObservationAccessByObsIdCommand = new XatQueryObservationAccessByObsIdCommand(xatAdminUserTO, obsId);
			List<String> usernameList = queryObservationAccessByObsIdCommand.execute();

			logger.log(Level.INFO, usernameList.size() + " users found");
			String userListAsString = "";
			for (String username : usernameList) {
				// Plain string concatenation rebuilds the string on each pass, so cost grows with
				// the square of the list length.
				userListAsString += username + "\n";
			}
			logger.log(Level.INFO, userListAsString);
			sendResponse(response, 904, userListAsString);
		} catch (Exception e) {
			logger.log(Level.ERROR, "Error querying observation by obs ID", e);
			sendErrorResponse(response, 905, "Error querying observation by obs ID");
			throw new ServletException("Error granting observation access to user", e);
		}
	}


	/**
	 * No parameters are read; the calculation covers every observation it finds. Each result
	 * becomes one line of twelve tab-separated columns returned with status 910.
	 */
	private void doXatRunProprietaryDatesCalculation(UserTO xatAdminUserTO, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		logger.log(Level.INFO, "Into doXatRunProprietaryDatesCalculation()");

		// SimpleDateFormat is not thread-safe, so a fresh local instance per call keeps concurrent
		// requests from sharing one.
		SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd");

		try {
			CalculatePropEndDates calculatePropEndDates = new CalculatePropEndDates();
			List<Output> outputResultList = calculatePropEndDates.calculatePublicDateForAllObservations();

			StringBuilder outputlist = new StringBuilder();
			for(Output outputEntry : outputResultList) {
				outputlist.append(String.valueOf(outputEntry.getRev()));
				outputlist.append("\t");

				outputlist.append(outputEntry.getObsId());
				outputlist.append("\t");

				outputlist.append(outputEntry.getOtacID());
				outputlist.append("\t");

				outputlist.append(outputEntry.getProposalType());
				outputlist.append("\t");

				outputlist.append(outputEntry.getTargetName());
				outputlist.append("\t");

				outputlist.append(String.valueOf(outputEntry.getObsDuration()));
				outputlist.append("\t");

				// The ODF ingestion date and the proprietary end date are formatted without a null
				// check. If either is missing, the exception reaches the catch below and the
				// caller gets 911.
				outputlist.append(SIMPLE_DATE_FORMAT.format(outputEntry.getOdfIngestionDate()));
				outputlist.append("\t");

				// A missing PPS ingestion date prints the literal text "null", so the row keeps
				// its twelve columns.
				outputlist.append(outputEntry.getPpsIngestionDate()==null?"null":SIMPLE_DATE_FORMAT.format(outputEntry.getPpsIngestionDate()));
				outputlist.append("\t");

				outputlist.append(SIMPLE_DATE_FORMAT.format(outputEntry.getPropEndDate()));
				outputlist.append("\t");

				// A missing proposed end date is handled the same way, keeping the column
				// positions stable for whoever splits the lines on tabs.
				outputlist.append(outputEntry.getProposedPropEndDate()==null?"null":SIMPLE_DATE_FORMAT.format(outputEntry.getProposedPropEndDate()));
				outputlist.append("\t");

				outputlist.append(outputEntry.getRuleApplied());
				outputlist.append("\t");

				// extraInfo closes the row with a newline instead of a tab, so the output is one
				// observation per line.
				outputlist.append(outputEntry.getExtraInfo());
				outputlist.append("\n");
			}

			sendResponse(response, 910, outputlist.toString());
		} catch (Exception e) {
			logger.log(Level.ERROR, "Error running prop. end dates calculation", e);
			sendErrorResponse(response, 911, "Error running prop. end dates calculation");
			throw new ServletException("Error running prop. end dates calculation", e);
		}
	}


	/**
	 * Two separate try blocks give two failure paths. If decrypting or parsing the batch XML
	 * fails, a bare ServletException is thrown with no status written. If the update command
	 * fails, 915 is sent first and then the exception is thrown.
	 */
	private void doXatUpdateObservationProprietaryEndDates(UserTO xatAdminUserTO, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		logger.log(Level.INFO, "Into doXatUpdateObservationProprietaryEndDates()");

		String obsPropEndDatesXmlEncrypted = request.getParameter("OBSERVATION_BATCH_XML");
		logger.log(Level.DEBUG, "obsPropEndDatesXmlEncrypted=" + obsPropEndDatesXmlEncrypted);
		List<ObservationTO> observationTOList;
		try {
			String obsPropEndDatesXml = Utils.decodeAndDecryptData(obsPropEndDatesXmlEncrypted);
			// The pretty-printed XML is built for the debug message even when debug logging is
			// off, because the argument is evaluated before log() is called.
			logger.log(Level.DEBUG, "obsPropEndDatesXml=" + Utils.printXmlPretty(obsPropEndDatesXml));
			// The decrypted XML is turned into the ObservationTO list that the update command
			// applies as one batch.
			observationTOList = ObservationUtils.createObservationTOListForPropEndUpdateFromXml(obsPropEndDatesXml);
			logger.log(Level.DEBUG, "observationTOList.size()=" + observationTOList.size());
		} catch (Exception e) {
			logger.log(Level.ERROR, "Unable to decrypt XML data and create TO from XML", e);
			throw new ServletException(e);
		}

		try {
			XatUpdateObservationPropEndDatesCommand xatUpdateObservationPropEndDatesCommand = new XatUpdateObservationPropEndDatesCommand(xatAdminUserTO, observationTOList);
			xatUpdateObservationPropEndDatesCommand.execute();
			logger.log(Level.INFO, "Prop End Dates updated Successfully");
			sendResponse(response, 914, "");
		} catch (Exception e) {
			logger.log(Level.ERROR, "Error running prop. end dates calculation", e);
			sendErrorResponse(response, 915, "Error running UpdateProprietaryEndDates");
			throw new ServletException("Error running UpdateProprietaryEndDates", e);
		}
	}

	/**
	 * The filter arrives as encrypted, encoded XML and is decrypted, parsed into a UserExtendedTO
	 * and passed to the query command. The matching users are serialised back to XML and
	 * re-encrypted for a 916 reply.
	 */
	private void doXatQueryUserListByFilter(UserTO xatAdminUserTO, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		logger.log(Level.INFO, "Into doXatQueryUserListByFilter()");

		String userDetailsXmlEncrypted = request.getParameter("USER_DETAILS_XML");
		logger.log(Level.INFO, "userDetailsXmlEncrypted=" + userDetailsXmlEncrypted);
		// A missing filter throws IOException before anything is written, unlike the other
		// handlers, which throw ServletException for a missing parameter.
		if (userDetailsXmlEncrypted == null)
			throw new IOException("userDetailsXml param is null!!!");

		// parseBoolean gives true only for "true" in any letter case; an absent or other value
		// gives false.
		Boolean exactMatch = Boolean.parseBoolean(request.getParameter("EXACT_MATCH"));
		if (exactMatch == null)
			throw new IOException("exactMatch param is null!!!");

		String userFilterXml = null;
		try {
			userFilterXml = Utils.decodeAndDecryptData(userDetailsXmlEncrypted);
			logger.log(Level.DEBUG, "userFilterXml=" + userFilterXml);
		} catch (InvalidCipherTextException e1) {
			logger.log(Level.ERROR, "Unable to decrypt userDetailsXml data", e1);
			throw new ServletException(e1);
		}

		try {
			logger.log(Level.INFO, "Creating userTO from XML received");
			UserExtendedTO userExtendedTOFilter = UserUtils.createUserExtendedTOFromXml(userFilterXml, false);
			logger.log(Level.INFO, "Retrieving users matching the filter condition from " + userExtendedTOFilter);
			XatQueryUserListByUserParamsCommand queryUserListByUserParamsCommand = new XatQueryUserListByUserParamsCommand(userExtendedTOFilter, exactMatch);
			List<UserExtendedTO> userExtendedTOList = queryUserListByUserParamsCommand.execute();
			logger.log(Level.INFO, userExtendedTOList.size() + " users found");
			logger.log(Level.DEBUG, "");
			logger.log(Level.DEBUG, "");
			for (UserExtendedTO userExtendedTO : userExtendedTOList) {
				logger.log(Level.DEBUG, userExtendedTO);
			}
			logger.log(Level.DEBUG, "");
			logger.log(Level.DEBUG, "");
			String userListXml = UserUtils.createXmlFromUserExtendedTOList(userExtendedTOList);
			logger.log(Level.DEBUG, "userListXml=" + Utils.printXmlPretty(userListXml));
			// The reply is sent in the same encrypted, encoded form in which the filter arrived,
			// not as plain XML.
			String userListXmlEnryptedAndEncoded = Utils.encrytpAndEncodeData(userListXml);
			// The two lengths are logged together so the growth from encryption and encoding can
			// be compared in the debug log.
			logger.log(Level.DEBUG, "userListXml.length()=" + userListXml.length());
			logger.log(Level.DEBUG, "userListXmlEnryptedAndEncoded.length()=" + userListXmlEnryptedAndEncoded.length());

			logger.log(Level.DEBUG, "Sending response...");

			sendResponse(response, 916, userListXmlEnryptedAndEncoded);

			logger.log(Level.DEBUG, "Response sent");

		} catch (Exception e) {
			logger.log(Level.ERROR, "Error querying userList by Filter", e);
			sendErrorResponse(response, 917, "Error querying userList by Filter");
			throw new ServletException("Error querying userList by Filter", e);
		}
	}


	/**
	 * The decrypted XML is turned into a UserTO carrying the new details, and the update command
	 * applies them on behalf of the admin. A cipher failure throws with no status written; any
	 * later failure sends 919 and then rethrows.
	 */
	private void doXatUpdateUserDetails(UserTO xatAdminUserTO, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		logger.log(Level.INFO, "Into XatServlet.doUpdateUserDetails()");

		String userDetailsXmlEncrypted = request.getParameter("USER_DETAILS_XML");
		String userDetailsXml = null;
		try {
			userDetailsXml = Utils.decodeAndDecryptData(userDetailsXmlEncrypted);
			logger.log(Level.INFO, "User details decrypted");
		} catch (InvalidCipherTextException e1) {
			logger.log(Level.ERROR, "Unable to decrypt userDetailsXml data", e1);
			throw new ServletException(e1);
		}

		try {
			logger.log(Level.INFO, "Creating userTO from XML received: ");
			logger.log(Level.DEBUG, "\t" + userDetailsXml);
			UserTO userTOWithUpdatedDetails = UserUtils.createUserTOFromXml(userDetailsXml, false);
			XatUpdateUserDetailsCommand xatUpdateUserDetailsRequest = new XatUpdateUserDetailsCommand(xatAdminUserTO, userTOWithUpdatedDetails);
			xatUpdateUserDetailsRequest.execute();
			logger.log(Level.INFO, "User Details Updated Successfully from XAT");
			sendResponse(response, 918, "");
		} catch (Exception e) {
			logger.log(Level.ERROR, "Error processing XatUpdateUserDetailsCommand", e);
			sendErrorResponse(response, 919, "Error updating user details from XAT");
			throw new ServletException("Error processing XatUpdateUserDetailsCommand", e);
		}
	}


	/**
	 * Requires USERNAME and AMS_ID; EMAIL is optional. Both failure paths use status 921. A false
	 * result only writes the error text and returns normally, while an exception writes "Error: "
	 * plus its message and then rethrows.
	 */
	private void doXatGrantProposalAccessToUser(UserTO xatAdminUserTO, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		logger.log(Level.INFO, "Into doXatGrantProposalAccessToUser()");

		String 	username 		= request.getParameter("USERNAME");
		String 	amsId 			= request.getParameter("AMS_ID");
		String  email			= request.getParameter("EMAIL");

		if ((username == null) || (amsId == null))
			throw new ServletException("Error: USERNAME and AMS_ID params are mandatory for this action");

		try {
			XatGrantProposalToUserCommand xatGrantProposalToUserCommand = new XatGrantProposalToUserCommand(xatAdminUserTO, amsId, username, email);
			// The Boolean is unboxed in the test below, so a null result throws there and takes
			// the exception path, sending "Error: null" with 921.
			Boolean result = xatGrantProposalToUserCommand.execute();
			logger.log(Level.INFO, "XatGrantProposalToUser executed with result: " + result);

			if (result) {
				sendResponse(response, 920, "Proposal/user added successfully!");
			} else {
				logger.log(Level.ERROR, "Error adding proposal to user");
				sendErrorResponse(response, 921, "Error adding proposal to user");
			}

		} catch (Exception e) {
			logger.log(Level.ERROR, "Error adding proposal to user", e);
			sendErrorResponse(response, 921, "Error: " + e.getMessage());
			throw new ServletException("Error adding proposal to user", e);
		}
	}



	/**
	 * The outcome is carried by the numeric status, a 9xx code per action, with msg as the entire
	 * plain-text body. Write and close failures are only logged, so the caller carries on as if
	 * the reply went out. Closing the writer commits the response, so only one reply can be sent
	 * per request.
	 */
	private void sendResponse(HttpServletResponse response, int statusCode, String msg)
			throws IOException {
		PrintWriter out = response.getWriter();
		response.setContentType("text/plain");
		response.setStatus(statusCode);

		try {
			out.print(msg);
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
	 * Works exactly like sendResponse. It sets the status with setStatus rather than sendError, so
	 * the container adds no error page and errorMsg is the whole body. A ServletException thrown
	 * by the caller afterwards arrives after this body is already committed.
	 */
	private void sendErrorResponse(HttpServletResponse response, int statusCode, String errorMsg)
			throws IOException {
		PrintWriter out = response.getWriter();
		response.setContentType("text/plain");
		response.setStatus(statusCode);

		try {
			out.print(errorMsg);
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

}
