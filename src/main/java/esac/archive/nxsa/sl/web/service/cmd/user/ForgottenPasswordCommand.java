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

import java.rmi.RemoteException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Encapsulate the command ForgottenPasswordCommand
 * 
 */

public class ForgottenPasswordCommand implements IRequestManagerCommand {
	
	private final static String EMAIL_SUBJECT_RESET_PASSWORD = "Your XSA account password has been updated";
	private static Logger logger = Logger.getLogger(ForgottenPasswordCommand.class);
	private static String smtpServer = ConfigProperties.getProperty("email.smtp.server");
	private static String from = ConfigProperties.getProperty("email.from.address");
	private static EmailSender emailSender = new EmailSender(smtpServer, from);
	private static final int PASSWORD_LENGTH = 12;
	
	protected String username;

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

	public Boolean execute() throws UnknownUserException, RemoteServiceException, RemoteException {
       
		logger.info("Updating password for user [" + username + "]");
		
		Boolean passwordUpdatedSuccessfully = false;
		
		// Retrieve the requested username:
        UserTO userTO = Utils.getQueryManager().doQueryUserByUsername(username);
       
        if (userTO != null) {
        	// Generate random password and update it in the database:
        	String newPassword = UserUtils.generateRandomPassword(PASSWORD_LENGTH);
        	userTO.setPassword(newPassword);
        	Boolean passwordUpdated = Utils.getQueryManager().doUpdateUserPassword(userTO.getUserName(), userTO.getPassword());
        	if (passwordUpdated) {
        		logger.info("Password has been updated");
        		// Send user a confirmation email with the new password:
        		String email = userTO.getEmail();
        		try {
        			logger.log(Level.DEBUG, "Sending password update notification for user [" + username + "] to email address [" + email + "]");
					emailSender.send(email, EMAIL_SUBJECT_RESET_PASSWORD, "New password is " + newPassword);
					logger.log(Level.DEBUG, "Email sent");
				} catch (EmailSenderException e) {
					logger.log(Level.ERROR, "Email could not be sent!", e);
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
