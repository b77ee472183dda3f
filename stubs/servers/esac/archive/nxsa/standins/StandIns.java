/* Starts the stand-ins of the outside servers together (README, "Stand-ins"): SMTP, FTP, the archive TAP service
 * and the RISA gateway, with the settings of nxsa.properties; the arguments user:password add FTP users. It prints
 * each mail the SMTP stand-in receives. */
package esac.archive.nxsa.standins;

import java.util.Arrays;

import javax.mail.internet.MimeMessage;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

public final class StandIns {

	private StandIns() {
	}

	public static void main(String[] args) throws Exception {
		GreenMail smtp = SmtpStandIn.start();
		FtpStandIn.start();
		for (String user : args) {
			FtpStandIn.addUser(user.substring(0, user.indexOf(':')), user.substring(user.indexOf(':') + 1));
		}
		TapStandIn.start();
		RisaGatewayStandIn.start();
		System.out.println("Stand-ins running: SMTP, FTP, TAP, RISA gateway. Stop with Ctrl-C.");
		// each mail the SMTP stand-in receives is shown here: its recipients, subject and text
		for (int shown = 0;; Thread.sleep(1000)) {
			for (MimeMessage[] mails = smtp.getReceivedMessages(); shown < mails.length; shown++) {
				System.out.println("Mail to " + Arrays.toString(mails[shown].getAllRecipients()) + ", subject: "
						+ mails[shown].getSubject() + "\n" + GreenMailUtil.getBody(mails[shown]));
			}
		}
	}
}
