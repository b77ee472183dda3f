/*
 * Sends email through one SMTP server fixed at construction. Every constructor routes through
 * setSmtpServer, which fills the mailProperties shared by all later sends. The shorter send
 * overloads fill in defaultFrom and defaultTo and call the four-argument send, while a separate
 * overload builds an HTML message with CC, BCC and file attachments. Each send opens a new Session
 * from those properties, and any mail failure reaches the caller as EmailSenderException.
 */
package esac.archive.nxsa.sl.web.util.email;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class EmailSender {

	/**
	 * Recipient strings are split on this comma only, so "a@x,b@y" becomes two recipients.
	 */
	private static final String EMAIL_ADRESSES_SEPARATOR = ",";
	/**
	 * Logger
	 */
	private final Logger logger = Logger.getLogger(getClass().getName());

	private String smtpServer;
	/**
	 * Sender used by the two- and three-argument send calls; it stays null unless passed to a
	 * constructor, and those calls then fail with EmailSenderException.
	 */
	private String defaultFrom;
	/**
	 * Comma-separated recipient list used by send(subject, body); it is null when the sender is
	 * built with one or two arguments, so that call then throws EmailSenderException.
	 */
	private String defaultTo;

	private String hostName;
	/**
	 * Shared by every Session the send methods create, so the host settings made at construction
	 * apply to all messages.
	 */
	private Properties mailProperties = new Properties();

	public EmailSender(String smtpServer) {
		setSmtpServer(smtpServer);
	}

	public EmailSender(String smtpServer, String defaultFrom) {
		setSmtpServer(smtpServer);
		this.defaultFrom = defaultFrom;
	}

	public EmailSender(String smtpServer, String defaultFrom, String defaultTo) {
		setSmtpServer(smtpServer);
		this.defaultFrom = defaultFrom;
		this.defaultTo = defaultTo;
	}

	/**
	 * Called by every constructor, so the SMTP host property is always in mailProperties before
	 * any send. The local host name greets the server; a failed lookup is only logged and leaves
	 * hostName null, and the mail library names the host itself.
	 */
	private void setSmtpServer(String smtpServer) {
		this.smtpServer = smtpServer;
		this.mailProperties.put("mail.smtp.host", this.smtpServer);
		try {
			hostName = InetAddress.getLocalHost().getHostName();
			this.mailProperties.put("mail.smtp.localhost", hostName);
		} catch (UnknownHostException e) {
			logger.log(Level.WARN, "Error retrieving host name", e);
		}
	}

	/**
	 * Both addresses come from the constructor defaults.
	 */
	public void send(String subject, String body) throws EmailSenderException {
		send(defaultFrom, defaultTo, subject, body);
	}

	public void send(String to, String subject, String body) throws EmailSenderException {
		send(defaultFrom, to, subject, body);
	}

	/**
	 * Sends a plain-text message: the null checks run before any session is opened, and the body
	 * is set with setText, unlike the HTML overload below.
	 */
	public void send(final String from, final String to, final String subject, final String body)
			throws EmailSenderException {
		if (this.smtpServer == null) {
			throw new EmailSenderException("'smtpServer' has to be provided. Cannot be null");
		}
		if (from == null) {
			throw new EmailSenderException("'from' has to be provided. Cannot be null");
		}
		if (to == null) {
			throw new EmailSenderException("'to' has to be provided. Cannot be null");
		}
		// A session of this sender's own properties
		final Session mailSession = Session.getInstance(mailProperties, null);
		final MimeMessage msg = new MimeMessage(mailSession);
		InternetAddress fromInternetAddress;
		try {
			fromInternetAddress = new InternetAddress(from);
			msg.setFrom(fromInternetAddress);

			// For to = "a@x,b@y" the loop adds a@x and b@y as separate TO recipients; a malformed
			// piece raises AddressException, a MessagingException, so nothing is sent.
			String[] recipients = to.split(EMAIL_ADRESSES_SEPARATOR);
			for (int i = 0; i < recipients.length; i++) {
				msg.addRecipient(Message.RecipientType.TO, new InternetAddress(recipients[i]));
			}

			msg.setSubject(subject);
			// content
			msg.setText(body);

			// Transport.send connects to the host named in mail.smtp.host, delivers and closes;
			// connection or delivery failures surface as MessagingException and are wrapped below.
			Transport.send(msg);
		} catch (javax.mail.MessagingException e) {
			throw new EmailSenderException(e);
		}

	}

	/**
	 * Unlike the plain send, only the sender is required: to, cc and bcc are each skipped when
	 * null or empty, and from is an already parsed address.
	 */
	public void send(final InternetAddress from, final String to,
			final String cc, final String bcc, final String subject,
			final String body, final String[] attachFiles)
			throws EmailSenderException {
		if (this.smtpServer == null) {
			throw new EmailSenderException("'smtpServer' has to be provided. Cannot be null");
		}
		if (from == null) {
			throw new EmailSenderException("'from' has to be provided. Cannot be null");
		}
		
		final Session mailSession = Session.getInstance(mailProperties, null);
		final MimeMessage msg = new MimeMessage(mailSession);
		try {
			
		msg.setFrom(from);
			

				if(to != null && !to.isEmpty())
				{
					String[] toRecipients = to.split(EMAIL_ADRESSES_SEPARATOR);
					for (int i = 0; i < toRecipients.length; i++) {
						msg.addRecipient(Message.RecipientType.TO, new InternetAddress(toRecipients[i]));
					}
				}
				if(cc != null && !cc.isEmpty())
				{
					String[] ccRecipients = cc.split(EMAIL_ADRESSES_SEPARATOR);
					for (int i = 0; i < ccRecipients.length; i++) {
						msg.addRecipient(Message.RecipientType.CC, new InternetAddress(ccRecipients[i]));
					}
				}
				if(bcc != null && !bcc.isEmpty())
				{
					String[] bccRecipients = bcc.split(EMAIL_ADRESSES_SEPARATOR);
					for (int i = 0; i < bccRecipients.length; i++) {
						msg.addRecipient(Message.RecipientType.BCC, new InternetAddress(bccRecipients[i]));
					}
				}
			msg.setSubject(subject);
			
			// The HTML body is always the first part of the multipart, so the attachments follow
			// it in the order of attachFiles.
			MimeBodyPart messageBodyPart = new MimeBodyPart();
			messageBodyPart.setContent(body, "text/html");
			Multipart multipart = new MimeMultipart();
			multipart.addBodyPart(messageBodyPart);
			
			if (attachFiles != null && attachFiles.length > 0) {
				for (String filePath : attachFiles) {
					MimeBodyPart attachPart = new MimeBodyPart();
					try {
						// attachFile reads the file from disk; an IOException aborts the whole
						// send, with the failing path in the message.
						attachPart.attachFile(filePath);
					} catch (IOException ex) {
						throw new EmailSenderException("Cannot attach file " + filePath, ex);
					}
					multipart.addBodyPart(attachPart);
				}
			}
			msg.setContent(multipart);

			Transport.send(msg);
		} catch (MessagingException e) {
			throw new EmailSenderException(e);
		}
	}
	
	/**
	 * Renders the exception's full printed stack trace, causes included, as a single string.
	 */
	public static String getExceptionStackTraceAsString(Exception exception) {
        StringWriter sw = new StringWriter();
        exception.printStackTrace(new PrintWriter(sw));
        return sw.toString();	
	}

	/**
	 * Builds a sender from sample values and sends one plain message, printing the stack trace if
	 * it fails.
	 */
	public static void main(String[] args) {
		String smtpServer = "smtp.mailhost.example";
		String from = "service_logs@mailhost.example";
		String to = "service_logs@mailhost.example";
		String subject = "subject";
		String body = "This is the body \naaa";
		EmailSender emailSender = new EmailSender(smtpServer, from, to);

		try {
			System.out.println("Sending email");
			emailSender.send(to, subject, body);
			System.out.println("Email sent");
		} catch (EmailSenderException e) {
			e.printStackTrace();
		}
	}
}
