/*
 * Resets a user's password in two steps joined by a static map of pending tokens. A call without a
 * matching token looks the user up, stores a fresh token of length 32 under the username, mails a
 * link carrying it and returns false. A later call with that same token consumes it, generates a
 * password of length 12, writes it through the query manager and mails it, returning true only if
 * the database update succeeded. The SMTP server, sender address and mail sender are read once
 * when the class loads and shared by every instance.
 */
package esac.archive.nxsa.sl.web.service.cmd.user;

import esac.archive.absi.interfaces.common.model.exceptions.RemoteServiceException;
import esac.archive.absi.interfaces.common.model.exceptions.UnknownUserException;
import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.interfaces.sl.requestmanager.cmd.IRequestManagerCommand;
import esac.archive.nxsa.sl.web.util.ConfigProperties;
import esac.archive.nxsa.sl.web.util.UserUtils;
import esac.archive.nxsa.sl.web.util.Utils;
import esac.archive.nxsa.sl.web.util.email.EmailSender;
import esac.archive.nxsa.sl.web.util.email.EmailSenderException;

import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Encapsulate the command ForgottenPasswordCommand
 * 
 */

public class ForgottenPasswordCommand implements IRequestManagerCommand {
	
	private final static String EMAIL_SUBJECT_RESET_PASSWORD = "Your XSA account password has been updated";
	private final static String EMAIL_SUBJECT_CONFIRM_RESET = "Confirm the reset of your XSA account password";
	private static Logger logger = Logger.getLogger(ForgottenPasswordCommand.class);
	/**
	 * Static initialisers run at class load, so a change to these properties takes effect only
	 * after the class is reloaded.
	 */
	private static String smtpServer = ConfigProperties.getProperty("email.smtp.server");
	private static String from = ConfigProperties.getProperty("email.from.address");
	private static EmailSender emailSender = new EmailSender(smtpServer, from);
	private static final int PASSWORD_LENGTH = 12;
	private static final int TOKEN_LENGTH = 32;
	/** The confirmation token last mailed to each user, until the user follows its link */
	private static final Map<String, String> pendingTokens = new ConcurrentHashMap<String, String>();
	
	protected String username;
	protected String token;

	/**
	 * @param username
	 */
	public ForgottenPasswordCommand(String username) {
		// Validate parameters:
		if (username == null) {
			throw new IllegalArgumentException("username is null!!!");
		}
		this.username = username;
	}

	/**
	 * @param token the confirmation token of the mailed link, or null to ask for a reset
	 */
	public ForgottenPasswordCommand(String username, String token) {
		// Delegates the null check on username to the one-argument constructor; the token itself
		// may be null.
		this(username);
		this.token = token;
	}

	/**
	 * An unknown username throws UnknownUserException on both paths, before any token is read or
	 * stored.
	 */
	public Boolean execute() throws UnknownUserException, RemoteServiceException, RemoteException {
       
		logger.info("Updating password for user [" + username + "]");
		
		Boolean passwordUpdatedSuccessfully = false;
		
		// Retrieve the requested username:
        UserTO userTO = Utils.getQueryManager().doQueryUserByUsername(username);
       
        if (userTO != null) {
        	// The two-argument remove succeeds only if the map holds exactly this token for this
        	// user, and it deletes the entry atomically. For example, a request stores T1;
        	// following the link with T1 removes it and resets the password; opening the same link
        	// again finds no entry, so a new token is mailed instead. A second request before the
        	// click replaces T1 with T2, which makes the T1 link fail in the same way.
        	if (token == null || !pendingTokens.remove(username, token)) {
        		// The password changes only when the user follows the link mailed to his address:
        		String newToken = UserUtils.generateRandomPassword(TOKEN_LENGTH);
        		// The token is stored before the mail is sent, so it stays pending even if sending
        		// fails below; the next request simply overwrites it.
        		pendingTokens.put(username, newToken);
        		try {
        			// The username is encrypted and then URL-encoded, so it survives as a query
        			// parameter; the token is appended without further encoding.
        			String link = "http://" + ConfigProperties.getProperty("server.host") + "/nxsa-sl/servlet/credentials?SUBMIT=FORGOTTEN_PASSWORD&USERNAME_FORGOTTEN_PASSWORD="
        					+ URLEncoder.encode(Utils.encrytpAndEncodeData(username), "UTF-8") + "&TOKEN=" + newToken;
        			emailSender.send(userTO.getEmail(), EMAIL_SUBJECT_CONFIRM_RESET, "To get a new password open " + link);
        		} catch (Exception e) {
        			// Any failure, including the encoding step, reaches the caller as
        			// RemoteServiceException.
        			throw new RemoteServiceException(e);
        		}
        		// This is always false here: no password changes on the request path.
        		return passwordUpdatedSuccessfully;
        	}
        	// Generate random password and update it in the database:
        	String newPassword = UserUtils.generateRandomPassword(PASSWORD_LENGTH);
        	userTO.setPassword(newPassword);
        	// The value sent to the database is the one read back from userTO after setPassword,
        	// not newPassword directly.
        	Boolean passwordUpdated = Utils.getQueryManager().doUpdateUserPassword(userTO.getUserName(), userTO.getPassword());
        	if (passwordUpdated) {
        		logger.info("Password has been updated");
        		// Send user a confirmation email with the new password:
        		String email = userTO.getEmail();
        		try {
        			logger.log(Level.DEBUG, "Sending password update notification for user [" + username + "] to email address [" + email + "]");
					// The mail is sent only after the database update has succeeded. If sending
					// fails, the exception propagates even though the new password is already
					// stored.
					emailSender.send(email, EMAIL_SUBJECT_RESET_PASSWORD, "New password is " + newPassword);
					logger.log(Level.DEBUG, "Email sent");
				} catch (EmailSenderException e) {
					logger.log(Level.ERROR, "Email could not be sent!", e);
					throw new RemoteServiceException(e);
				}	
        		passwordUpdatedSuccessfully = true;
        	}
            // A false return value tells the caller that the password was not updated:
            return passwordUpdatedSuccessfully;
        } else {
            String errMsg = "username [" + username + "] not found in the DB";
            logger.log(Level.ERROR, errMsg);
            throw new UnknownUserException(errMsg);
        }
	}
	
}
