/*
 * Handles user-account actions for a web client: checking who is logged in, login and logout,
 * registration, updating details or password, forgotten-password requests, and checks for
 * observation access or XAT admin rights. The action is chosen by the mandatory SUBMIT request
 * parameter, and doGet and doPost forward actions to each other so that each action ends up in one
 * private handler. The current user is read from request cookies through the inherited
 * getUserDetails. Login and registration add a user cookie, while logout replaces it with a guest
 * cookie. Sensitive parameters arrive encrypted and encoded and are opened with
 * Utils.decodeAndDecryptData, and user details go back as encrypted XML. Each outcome is reported
 * to the client through a custom HTTP status code in the 800–861 range, plus a short text body.
 */
package esac.archive.nxsa.sl.web.servlet.user;

import com.googlecode.gwt.crypto.bouncycastle.InvalidCipherTextException;

import esac.archive.absi.interfaces.common.model.exceptions.UnknownUserException;
import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.modules.cl.aio.bean.ProjectDetails;
import esac.archive.absi.modules.cl.aio.factory.ProjectClassesFactory;
import esac.archive.absi.modules.cl.aio.request.CredentialsRequest;
import esac.archive.absi.modules.cl.aio.servlet.AIOServlet;
import esac.archive.absi.modules.cl.aio.util.EnvironmentDefs;
import esac.archive.nxsa.common.model.exceptions.UserAlreadyExistsException;
import esac.archive.nxsa.common.model.transferobjects.UserExtendedTO;
import esac.archive.nxsa.sl.web.request.RegisterNewUserRequest;
import esac.archive.nxsa.sl.web.request.UpdateUserDetailsRequest;
import esac.archive.nxsa.sl.web.service.cmd.user.ForgottenPasswordCommand;
import esac.archive.nxsa.sl.web.service.cmd.user.LogoutCommand;
import esac.archive.nxsa.sl.web.service.cmd.user.UpdateUserPasswordCommand;
import esac.archive.nxsa.sl.web.util.UserUtils;
import esac.archive.nxsa.sl.web.util.Utils;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Extends AIOServlet, which supplies getUserDetails; every handler below uses it to turn the
 * request's cookies into a UserTO, or null when no user cookie is found.
 */
public class NxsaCredentialsHandlerServlet extends AIOServlet {
	private static final long serialVersionUID = -8286041779915325179L;
    private static final Logger logger = Logger.getLogger(NxsaCredentialsHandlerServlet.class);
    /**
     * Built once when the class loads from the configured project name and shared by every
     * request; only the login path uses it, passing it on to CredentialsRequest.
     */
    private static final ProjectDetails projectDetails = new ProjectDetails(EnvironmentDefs.getPROJECT());
    private static ProjectClassesFactory projectClassesFactory = EnvironmentDefs.getProjectClassesFactory();

    // doGet handles the CHECK, LOGIN, LOGOUT and HAS_ACCESS actions
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        logger.info("");
        logger.info("");
        logger.info("--------------------------------------------------------------------------------------");
        logger.info("");
        logger.info("Into NxsaCredentialsHandlerServlet");
        logger.info("");

        // SUBMIT selects the action; the same parameter is read again in doPost when actions are
        // forwarded between the two methods.
        String userAction = request.getParameter("SUBMIT");
        logger.info("submit = " + userAction);
        // A request without SUBMIT is rejected with a ServletException, so the container reports
        // the failure and no custom status code is sent.
        if (userAction == null) {
            String errMsg = "Error: SUBMIT param is mandatory";
            logger.error(errMsg);
            throw new ServletException(errMsg);
        } else {
            // Upper-casing makes the comparisons below case-insensitive, so SUBMIT=login or Login
            // is handled as LOGIN.
            userAction = request.getParameter("SUBMIT").toUpperCase();
            logger.debug("userAction is: " + userAction);
            if (userAction.equalsIgnoreCase("CHECK")) {
                doCheckUserIsLoggedIn(request, response);
            } else if (userAction.equals("LOGIN")) {
                // Login failures come back as exceptions from doLogin, and this catch turns them
                // into either a custom status or a container error.
                try {
                    doLogin(request, response, projectDetails);
                } catch (Throwable invokingThrowable) {
                    Exception invokingException = new Exception(invokingThrowable);
                    if (invokingThrowable.getCause() != null) {
                        invokingException = new Exception(invokingThrowable.getCause());
                    }
                    // Only an UnknownUserException thrown directly by doLogin counts as bad
                    // credentials; anything else, such as a decryption failure or a missing
                    // USERNAME/PASSWORD parameter, is rethrown as a ServletException.
                    if (!(invokingThrowable instanceof UnknownUserException)) {
                        logger.error("Error processing login", invokingException);
                        throw new ServletException("Error processing login", invokingException);
                    }
                    logger.debug("Invalid credentials");
                    logger.debug("Setting status code to: 810");
                    // Wrong credentials are an expected result, so the client gets status 810 and
                    // the text "Invalid credentials" instead of a server error.
                    response.setStatus(810);
                    sendErrorResponse(response, 810, "Invalid credentials");
                    return;
                }
            } else if (userAction.equals("LOGOUT")) {
                doLogout(request, response);
            } else if (userAction.equals("HAS_ACCESS") || userAction.equals("FORGOTTEN_PASSWORD")) {
                // These two actions have handlers only in doPost, so a GET is forwarded there;
                // doPost dispatches them directly rather than back to doGet, so the two methods do
                // not call each other in a loop.
                doPost(request, response);
            } else {
                // An unrecognised action is only logged, and the response is left untouched, with
                // no status set and no body written.
                logger.warn("[do get] Unknown option for parameter SUBMIT: " + userAction);
            }
        }
    }

    /**
     * Entry point for POST. Besides the three actions forwarded to doGet, it is the only route to
     * UPDATE_USER_DETAILS, UPDATE_PASSWORD, REGISTER and IS_XAT_ADMIN, which doGet treats as
     * unknown.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        logger.log(Level.INFO, "Into NxsaCredentialsHandlerServlet.doPost()");
        String userAction = request.getParameter("SUBMIT");
        logger.info("submit = " + userAction);
        if (userAction == null) {
            String errMsg = "Error: SUBMIT param is mandatory";
            logger.error(errMsg);
            throw new ServletException(errMsg);
        } else {
            userAction = request.getParameter("SUBMIT").toUpperCase();
            if (userAction.equalsIgnoreCase("CHECK")) {
                // CHECK, LOGIN and LOGOUT are handled inside doGet itself and never sent back
                // here, so forwarding them does not recurse.
                doGet(request, response);
            } else if (userAction.equals("LOGIN")) {
                doGet(request, response);
            } else if (userAction.equals("LOGOUT")) {
                doGet(request, response);
            } else if (userAction.equals("UPDATE_USER_DETAILS")) {
                // Handlers from here down read the current user from cookies, and most of them
                // require a non-guest user.
                doUpdateUserDetails(request, response);
            } else if (userAction.equals("UPDATE_PASSWORD")) {
                doUpdateUserPassword(request, response);
            } else if (userAction.equals("REGISTER")) {
                doRegisterNewUser(request, response);
            } else if (userAction.equals("FORGOTTEN_PASSWORD")) {
                doForgottenPassword(request, response);
            } else if (userAction.equals("HAS_ACCESS")) {
                doCheckUserHasAccessToObservation(request, response);
            } else if (userAction.equals("IS_XAT_ADMIN")) {
                doCheckUserIsXatAdmin(request, response);
            } else {
                logger.warn("[doPost] Unknown option for parameter SUBMIT: " + userAction);
            }
        }
    }

    // ----------------------------------------------------------------
    // ----------------------------------------------------------------
    // ----------------------------------------------------------------

    // * CHECK if user already logged in
    // Status code: 805 user logged in
    // Status code: 806 GUEST user logged in

    private void doCheckUserIsLoggedIn(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        logger.debug("Into doCheckUserIsLoggedIn()");

        // The user comes from the request cookies; the client is expected to always hold at least
        // a guest cookie, so a null result is treated as an error below.
        UserTO userTO = super.getUserDetails(request);
        // Every CHECK call is recorded as an ARCHIVE_ACCESS action, so this handler also serves as
        // the hook that counts archive visits.
        UserUtils.logUserAction(userTO, "ARCHIVE_ACCESS", request);
        if (userTO != null) {
            logger.debug("The following user is logged in (cookie found): " + userTO.getUserName());
            // A guest is answered with 806 and the text "GUEST user"; a registered user gets 805
            // and their details as encrypted XML, built in sendResponseWithUserDetails.
            if (UserUtils.isGuestUser(userTO.getUserName())) {
                // GUEST
                sendResponseWithUserDetails(userTO.getUserName(), 806, response);
            } else {
                // Registered user
                sendResponseWithUserDetails(userTO.getUserName(), 805, response);
            }
        } else {
            // No user cookie at all is a protocol error for CHECK, so the container gets an
            // exception instead of a custom status.
            throw new ServletException("Error: UserTO is null!, no cookie found. Cookie must exist!!");
        }
    }

    // ----------------------------------------------------------------
    // ----------------------------------------------------------------
    // ----------------------------------------------------------------
    // *** register NEW user

    // Status code: 821 (new user registered successfully)
    // Status code: 822 user already exists
    // Status code: 823 error registering new user
    // USER_DETAILS_XML

    private void doRegisterNewUser(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {

        logger.log(Level.INFO, "Start REGISTER new user");

        // first check if user is logged in and if so, then logout first
        logger.log(Level.INFO, "Checking if user there is a user already logged in");
        // A non-guest user who is already logged in is logged out before the new account is
        // created, so the new account does not run under the old session.
        UserTO userTO = super.getUserDetails(request);
        // if user is not guest, then he needs to logout first
        if (userTO == null || UserUtils.isGuestUser(userTO.getUserName())) {
            // user not logged in, just need to register the user
        } else {
            logger.log(Level.INFO, "User [" + userTO.getUserName() + "] already logged in");
            // doLogout records the logout, adds a guest cookie and sets status 801. The new user's
            // cookie is added after it, and the final status is set later by the response helpers.
            doLogout(request, response);
        }

        // retrieve xml parameter
        String userDetailsXmlEncrypted = request.getParameter("USER_DETAILS_XML");
        logger.log(Level.INFO, "userDetailsXmlEncrypted received: " + (userDetailsXmlEncrypted != null));
        // The parameter is checked before decryption, and a missing one is reported as an
        // IOException rather than a registration status code.
        if (userDetailsXmlEncrypted == null) {
            throw new IOException("userDetailsXml param is null!!!");
        }
        String userDetailsXml = null;
        try {
            // A payload that cannot be decrypted stops registration with a ServletException,
            // without sending the 822 or 823 status.
            userDetailsXml = Utils.decodeAndDecryptData(userDetailsXmlEncrypted);
        } catch (InvalidCipherTextException e1) {
            logger.log(Level.ERROR, "Unable to decrypt userDetailsXml data", e1);
            throw new ServletException(e1);
        }

        try {
            // create new userTO with new user data received
            logger.log(Level.INFO, "Creating userTO from XML received");
            // Passing true tells createUserTOFromXml that the XML describes a new account rather
            // than an update.
            boolean isNewUser = true;
            UserTO userTOForRegistration = UserUtils.createUserTOFromXml(userDetailsXml, isNewUser);
            logger.log(Level.INFO, "UserTO sent for registration: " + userTOForRegistration);
            // add statistics info taken from the request
            UserUtils.addUserStatisticsInfoFromRequest(request, userTOForRegistration);

            // Register new user
            RegisterNewUserRequest registerNewUserRequest = new RegisterNewUserRequest(userTOForRegistration);
            // Throws UserAlreadyExistsException when the username is taken; that case is caught
            // below and answered with 822.
            registerNewUserRequest.execute();
            logger.log(Level.INFO, "User registered successfully");

            // if registration OK then login user (set his cookies)
            String username = userTOForRegistration.getUserName();
            // The cookie is built from the credentials in the registration data, so the new user
            // is logged in straight away without a separate LOGIN call.
            String password = userTOForRegistration.getPassword();
            logger.debug("Creating cookie for user " + username);
            boolean rememberMe = false;
            // A new registration never gets a remember-me cookie.
            Cookie userCookie = UserUtils.createUserCookie(username, password, rememberMe);
            response.addCookie(userCookie);

            // Send info to GUI
            sendResponseWithUserDetails(userTOForRegistration.getUserName(), 821, response);

        } catch (UserAlreadyExistsException e) {
            logger.log(Level.ERROR, "User already exists", e);
            sendErrorResponse(response, 822, "Error registering new user. User already exists");
        } catch (Exception e) {
            logger.log(Level.ERROR, "Error processing registerNewUserRequest", e);
            sendErrorResponse(response, 823, "Error registering new user. Unkwnon error");
            throw new ServletException("Error processing registerNewUserRequest", e);
        }
    }

    // ----------------------------------------------------------------
    // ----------------------------------------------------------------
    // ----------------------------------------------------------------
    // *** forgot password request (email with a confirmation link will be sent to user;
    // following the link, which adds TOKEN, sends him a new password)

    // Status code: 830 (Email with confirmation link or new password sent)
    // Status code: 831 Username does not exist
    // Status code: 832 unknwon error processing Forgotten password request:
    // USERNAME_FORGOTTEN_PASSWORD, TOKEN

    private void doForgottenPassword(HttpServletRequest request, HttpServletResponse response) throws IOException,
            ServletException {

        logger.log(Level.INFO, "doForgottenPassword");

        // first check if user is logged in and if so, then logout first
        logger.log(Level.INFO, "Checking if user there is a user already logged in");
        // As in registration, a real logged-in user is logged out first, so the guest cookie and
        // status 801 are written before the reset outcome.
        UserTO userTO = super.getUserDetails(request);
        // if user is not guest, then he needs to logout first
        if (userTO == null || UserUtils.isGuestUser(userTO.getUserName())) {
            // user not logged in, continue
            logger.log(Level.INFO, "No user is logged in");
        } else {
            // logout user first and then proceed
            logger.log(Level.INFO, "User [" + userTO.getUserName() + "] already logged in");
            doLogout(request, response);
        }

        // retrieve username parameter
        String usernameForgottenPasswordEncrypted = request.getParameter("USERNAME_FORGOTTEN_PASSWORD");

        String usernameForgottenPassword = null;
        try {
            // Decryption failure ends the request with a ServletException, without a 83x status.
            usernameForgottenPassword = Utils.decodeAndDecryptData(usernameForgottenPasswordEncrypted);
        } catch (InvalidCipherTextException e1) {
            logger.log(Level.ERROR, "Unable to decrypt userDetailsXml data", e1);
            throw new ServletException(e1);
        }

        try {
            // generate new password and send it by email
            ForgottenPasswordCommand forgottenPasswordCommand = new ForgottenPasswordCommand(
                    usernameForgottenPassword, request.getParameter("TOKEN"));
            // Send info to GUI
            if (forgottenPasswordCommand.execute()) {
                sendResponse(response, 830, "New password generated and sent by email for user [" + usernameForgottenPassword + "]");
            } else {
                sendResponse(response, 830, "Link to confirm the password reset sent by email for user [" + usernameForgottenPassword + "]");
            }

        } catch (UnknownUserException e) {
            logger.log(Level.ERROR, "Error processing forgottenPasswordRequest", e);
            sendErrorResponse(response, 831, "Error processing forgotten password request: username ["
                    + usernameForgottenPassword + "] is not a valid user");
        } catch (Exception e) {
            logger.log(Level.ERROR, "Error processing forgottenPasswordRequest", e);
            sendErrorResponse(response, 832, "Error processing forgotten password request: Unknown error");
        }

    }

    // ----------------------------------------------------------------
    // ----------------------------------------------------------------
    // ----------------------------------------------------------------
    // *** login and logout

    // Status code: 800 user logged in, new cookies set
    // Status code: 810 Invalid credentials
    // Status code: 801 user logged out, cookie set to default
    // PROCESS LOGIN

    private void doLogin(HttpServletRequest request, HttpServletResponse response, ProjectDetails projectDetails)
            throws ServletException, Exception, IOException {

        String username = request.getParameter("USERNAME");
        String passwordEncrypted = request.getParameter("PASSWORD");
        Boolean rememberMe = null;
        // Both parameters are required; the resulting ServletException is rethrown by the catch in
        // doGet, because it is not an UnknownUserException.
        if (username == null || passwordEncrypted == null) {
            // make sure username AND password are not null
            throw new ServletException(
                    "Error: USERNAME and PASSWORD params are mandatory when action is LOGIN");
        } else {
            // check if user has checked the REMEMBER ME check box
            String rememberMeStr = request.getParameter("REMEMBER_ME");
            // rememberMe stays null when the parameter is absent. Boolean.parseBoolean returns
            // true only for "true" in any letter case, so "yes" or "1" gives false.
            if (rememberMeStr != null) {
                rememberMe = Boolean.parseBoolean(rememberMeStr);
            }

            // decode and decrypt password
            String password = Utils.decodeAndDecryptData(passwordEncrypted);

            // process login
            logger.debug("Attempting to login with username: " + username);
            UserTO userTO = new UserTO(username, password);
            // Statistics from the request are attached before the credentials check so the login
            // attempt is recorded with them.
            UserUtils.addUserStatisticsInfoFromRequest(request, userTO);
            logger.debug("	userTO.getEnvironment(): " + userTO.getEnvironment());
            // call CredentialsRequest to process login
            processLoginRequest(projectDetails, userTO);
            // if login process OK then continue

            logger.debug("Login successful");
            // create Cookie with user details (username and the stored form of the password)
            logger.debug("Creating cookie for user " + username);
            // The cookie carries the username and the password as held in userTO after the check,
            // plus the remember-me choice, which may be null.
            Cookie userCookie = UserUtils.createUserCookie(username, userTO.getPassword(), rememberMe);
            response.addCookie(userCookie);
            logger.debug("Credentials OK. User logged in");
            // Status 800 signals a successful login; the body with the encrypted user details is
            // written by sendResponseWithUserDetails, which sets the same status.
            response.setStatus(800);
            sendResponseWithUserDetails(userTO.getUserName(), 800, response);
        }
    }

    /**
     * Logging out means replacing the user cookie with the guest one; it writes no body and sets
     * status 801, which callers that go on to write a response will overwrite.
     */
    private void doLogout(HttpServletRequest request, HttpServletResponse response) throws IOException {
        logger.info("Logging out user");
        logger.debug("Logging out user means setting the JSESSIONID cookie with DEFAULT user '"
                + EnvironmentDefs.getDEFAULT_USERNAME() + "'");

        // save logout action in DB
        UserTO userTO = super.getUserDetails(request);
        // The logout is recorded in the database only when a user cookie was found; without one,
        // only the guest cookie is set.
        if (userTO != null) {
            logger.info("User currently logged in: " + userTO.getUserName());
            UserUtils.addUserStatisticsInfoFromRequest(request, userTO);
            // log LOGOUT action in DB
            try {
                logger.info("Logging LOGOUT action in DB");
                LogoutCommand logoutCommand = new LogoutCommand(Utils.getQueryManager(), userTO);
                logoutCommand.execute();
            } catch (Exception e) {
                // A failure while recording the logout is rethrown as an IOException, and the
                // guest cookie is then not added.
                throw new IOException(e);
            }
        }

        // user logged out means reset the cookies to the default user DEFAULT
        // user
        Cookie userCookie = UserUtils.createGuestUserCookie();
        response.addCookie(userCookie);

        logger.debug("Cookie set to DEFAULT user '" + EnvironmentDefs.getDEFAULT_USERNAME() + "'");

        // Status 801 with an empty body; for a LOGOUT request this is the whole response.
        response.setStatus(801);
    }

    // ----------------------------------------------------------------
    // ----------------------------------------------------------------
    // ----------------------------------------------------------------
    // *** update user details

    // Status code: 819 (user details updated successfully)
    // Status code: 820 error updating user details
    // USER_DETAILS_XML

    private void doUpdateUserDetails(HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {
        logger.log(Level.INFO, "Start UPDATE User details");

        // Get user from cookie
        logger.log(Level.INFO, "Retrieving UserTO from Cookies");
        // The cookie holds only basic identity, so the full record is loaded below once the user
        // is known not to be a guest.
        UserTO userTO = super.getUserDetails(request);
        UserUtils.addUserStatisticsInfoFromRequest(request, userTO);
        logger.log(Level.INFO, "UserTO retrieved from Cookie = " + userTO);

        // if user is guest, then UPDATE_USER_DETAILS is not allowed
        if (userTO == null || UserUtils.isGuestUser(userTO.getUserName())) {
            logger.log(Level.INFO,
                    "Only logged users can edit their details. Sending LOGIN_REQUIRED status");
            UserUtils.sendLogInRequiredResponse(response);
        } else {
            // user is logged in

            // get the full details of the user
            logger.log(Level.INFO, "Retrieving full details for user");
            // The cookie-based TO is replaced by the full stored record; UserExtendedTO is
            // assignable to UserTO here, so the extended details reach the update request.
            userTO = UserUtils.populateUserExtendedTO(userTO.getUserName());
            UserUtils.addUserStatisticsInfoFromRequest(request, userTO);
            logger.log(Level.INFO, "UserTO retrieved = " + userTO);

            // retrieve xml parameter
            String userDetailsXmlEncrypted = request.getParameter("USER_DETAILS_XML");
            String userDetailsXml = null;
            try {
                // No null check is done on the parameter before decryption; decryption failures
                // end the request with a ServletException.
                userDetailsXml = Utils.decodeAndDecryptData(userDetailsXmlEncrypted);
            } catch (InvalidCipherTextException e1) {
                logger.log(Level.ERROR, "Unable to decrypt userDetailsXml data", e1);
                throw new ServletException(e1);
            }

            try {

                // Update user details
                UpdateUserDetailsRequest updateUserDetailsRequest = new UpdateUserDetailsRequest(
                        userDetailsXml, userTO);
                updateUserDetailsRequest.execute();
                logger.log(Level.INFO, "user Details Updated Successfully");
                // Send info to GUI
                sendResponseWithUserDetails(userTO.getUserName(), 819, response);

            } catch (Exception e) {
                logger.log(Level.ERROR, "Error processing UpdateUserDetailsRequest", e);
                sendErrorResponse(response, 820, "Error updating user details");
                throw new ServletException("Error processing UpdateUserDetailsRequest", e);
            }
        }
    }

    // ----------------------------------------------------------------
    // ----------------------------------------------------------------
    // ----------------------------------------------------------------
    // *** update user password

    // Status code: 840 (password updated successfully)
    // Status code: 841 The current password provided is not correct
    // Status code: 842 unknwon error updating user password
    // USER_DETAILS_XML

    private void doUpdateUserPassword(HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {
        logger.log(Level.INFO, "Into doUpdateUserPassword");

        // Get user from cookie
        UserTO userTO = super.getUserDetails(request);
        logger.log(Level.INFO, "UserTO retrieved from Cookie = " + userTO);

        // if user is guest, then UPDATE_PASSWORD is not allowed
        if (userTO == null || UserUtils.isGuestUser(userTO.getUserName())) {
            logger.log(Level.INFO,
                    "Only logged users can edit their details. Sending LOGIN_REQUIRED status");
            UserUtils.sendLogInRequiredResponse(response);
        } else {
            // user is logged in

            // get the full details of the user
            logger.log(Level.INFO, "Retrieving full details for user");
            // The full stored record is needed so the command can check the current password
            // against it.
            userTO = UserUtils.populateUserExtendedTO(userTO.getUserName());
            UserUtils.addUserStatisticsInfoFromRequest(request, userTO);
            logger.log(Level.INFO, "UserTO retrieved = " + userTO);

            // retrieve xml parameter
            String userDetailsXmlEncrypted = request.getParameter("USER_DETAILS_XML");
            String userDetailsXml = null;
            try {
                // The password change arrives inside the same USER_DETAILS_XML parameter,
                // encrypted like the details payload.
                userDetailsXml = Utils.decodeAndDecryptData(userDetailsXmlEncrypted);
            } catch (InvalidCipherTextException e1) {
                logger.log(Level.ERROR, "Unable to decrypt userDetailsXml data", e1);
                throw new ServletException(e1);
            }

            try {

                // Update
                UpdateUserPasswordCommand updateUserPasswordCommand = new UpdateUserPasswordCommand(
                        userDetailsXml, userTO);
                updateUserPasswordCommand.execute();
                logger.log(Level.INFO, "User Password Updated Successfully");
                // Send info to GUI
                sendResponse(response, 840, "User Password Updated Successfully");

            } catch (UnknownUserException e) {
                logger.log(Level.ERROR, "Error updating User Password", e);
                sendErrorResponse(response, 841, "The current password provided is not correct");
            } catch (Exception e) {
                logger.log(Level.ERROR, "Error updating User Password", e);
                sendErrorResponse(response, 842, "Error updating user password");
                throw new ServletException(
                        "Error processing UpdateUserPasswordCommand", e);
            }
        }
    }

    // ----------------------------------------------------------------
    // ----------------------------------------------------------------
    // ----------------------------------------------------------------
    // *** check if user has access to given observation ID

    // Status code: 850 user has access
    // Status code: 851 user has NOT access
    // OBSERVATION_ID (mandatory)

    private void doCheckUserHasAccessToObservation(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        logger.debug("Into doCheckUserHasAccessToObservation()");

        String observationId = request.getParameter("OBSERVATION_ID");
        // The observation id is checked before the cookie, so a missing id is reported even for
        // users who are not logged in.
        if (observationId == null) {
            throw new ServletException("OBSERVATION_ID param is mandatory when checking if user has access to the Observation");
        }

        UserTO userTO = super.getUserDetails(request);
        // A null user is an error here too; guests do reach the access check, because only the
        // cookie's presence is tested.
        if (userTO != null) {
            logger.debug("The following user is logged in (cookie found): " + userTO.getUserName());
            logger.debug("Checking if user " + userTO.getUserName() + " has access to obs "
                    + observationId + "...");
            Boolean userHasAccessToObs = false;
            try {
                // A failing lookup becomes a ServletException, so the client then gets no 850/851
                // status.
                userHasAccessToObs = UserUtils.hasUserAccessToObservation(observationId, null, userTO);
            } catch (Exception e) {
                logger.error("Error checking if user " + userTO.getUserName()
                        + " has access to obs " + observationId, e);
                throw new ServletException("Error checking if user has access to observation", e);
            }
            // The answer is carried only by the status, 850 for access and 851 for none, with an
            // empty body.
            if (userHasAccessToObs) {
                // User has access to observation
                logger.debug("User has access");
                sendResponse(response, 850, "");
            } else {
                logger.debug("User has NOT access");
                sendResponse(response, 851, "");
            }
        } else {
            throw new ServletException("Error: UserTO is null!, no cookie found. Cookie must exist!!");
        }
    }

    // ----------------------------------------------------------------
    // ----------------------------------------------------------------
    // ----------------------------------------------------------------
    // *** check if user is XAT admin

    // Status code: 860 user IS an XAT admin
    // Status code: 861 user is NOT an XAT admin

    private void doCheckUserIsXatAdmin(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        logger.debug("Into doCheckUserIsXatAdmin()");

        // Same cookie rule as the other checks: no cookie means a ServletException instead of a
        // 86x status.
        UserTO userTO = super.getUserDetails(request);
        if (userTO != null) {
            logger.debug("The following user is logged in (cookie found): " + userTO.getUserName());
            logger.debug("Checking if user " + userTO.getUserName() + " is an XAT admin");
            Boolean userIsXatAdmin = false;
            try {
                // Any exception from the admin lookup ends the request with a ServletException.
                userIsXatAdmin = UserUtils.isXatAdminUser(userTO);
            } catch (Exception e) {
                throw new ServletException("Error checking if user is an XAT admin", e);
            }
            // Status 860 means admin and 861 means not admin; the body is empty in both cases.
            if (userIsXatAdmin) {
                // User is an XAT admin
                logger.debug("User is an XAT admin");
                sendResponse(response, 860, "");
            } else {
                logger.debug("User is NOT an XAT admin");
                sendResponse(response, 861, "");
            }
        } else {
            throw new ServletException("Error: UserTO is null!, no cookie found. Cookie must exist!!");
        }
    }

    // ----------------------------------------------------------------
    // ----------------------------------------------------------------
    // ----------------------------------------------------------------

    private UserTO processLoginRequest(ProjectDetails projectDetails, UserTO userTO) throws Exception {
        // execute() throws when the credentials are rejected, and doGet's catch turns that into
        // status 810; on success the request's output TO is returned.
        CredentialsRequest credentialsRequest = new CredentialsRequest(null, projectDetails, userTO);
        credentialsRequest.execute();
        return credentialsRequest.getUserTOOutput();
    }

    private void sendResponseWithUserDetails(String username, int responseStatus,
            HttpServletResponse response) throws IOException {
        // Writes the user-details response: the guest marker for a guest, otherwise the full
        // record as XML, then encrypted and encoded the same way incoming parameters are.
        PrintWriter out = response.getWriter();
        response.setContentType("text/plain");
        response.setStatus(responseStatus);
        try {
            // Guests have no stored details, so they get the fixed text "GUEST user" instead of
            // XML.
            if (UserUtils.isGuestUser(username)) {
                out.println("GUEST user");
            } else {
                // populate object with user details and send them as XML
                UserExtendedTO userExtendedTOPopulated = UserUtils.populateUserExtendedTO(username);
                // generate xml string and send it to the gui
                String xmlAsString = UserUtils.createXmlFromUserExtendedTO(userExtendedTOPopulated);
                logger.debug("user details as XML:");
                logger.debug(Utils.printXmlPretty(xmlAsString));
                // encrypt and encode xml before sending it to client
                String xmlEncryptedAndEncoded = Utils.encrytpAndEncodeData(xmlAsString);
                logger.debug("Printing xmlEncryptedAndEncoded into PrintWriter out object");
                // send encoded xml back
                out.print(xmlEncryptedAndEncoded);
            }
        } catch (Exception e) {
            logger.log(Level.ERROR, "Exception writing HTTP response object with user details", e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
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
     * Writes a plain-text body with the given custom status; errors while writing or closing are
     * only logged, so callers cannot tell whether the body was delivered.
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
     * Works exactly like sendResponse; it exists to mark failure outcomes such as 810, 82x, 83x
     * and 84x at the call sites.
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
