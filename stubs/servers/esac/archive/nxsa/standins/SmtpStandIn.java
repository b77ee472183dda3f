/* Stand-in for the SMTP server (email.smtp.server, port 25) through which EmailSender sends the mails: GreenMail receives and keeps them. */
package esac.archive.nxsa.standins;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import esac.archive.nxsa.sl.web.util.ConfigProperties;

/** The SMTP server on the host of email.smtp.server, port 25; its received mails are read with the GreenMail API. */
public final class SmtpStandIn {

	private static GreenMail greenMail;

	private SmtpStandIn() {
	}

	/** Starts the server (once) and returns it. */
	public static synchronized GreenMail start() {
		if (greenMail == null) {
			greenMail = new GreenMail(new ServerSetup(25, ConfigProperties.getProperty("email.smtp.server"), ServerSetup.PROTOCOL_SMTP));
			greenMail.start();
		}
		return greenMail;
	}

	public static synchronized void stop() {
		if (greenMail != null) {
			greenMail.stop();
			greenMail = null;
		}
	}
}
