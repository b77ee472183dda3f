/* Starts the stand-ins of the outside servers together (README, "Stand-ins"): SMTP, FTP, the archive TAP service
 * and the RISA gateway, with the settings of nxsa.properties; the arguments user:password add FTP users. */
package esac.archive.nxsa.standins;

public final class StandIns {

	private StandIns() {
	}

	public static void main(String[] args) throws Exception {
		SmtpStandIn.start();
		FtpStandIn.start();
		for (String user : args) {
			FtpStandIn.addUser(user.substring(0, user.indexOf(':')), user.substring(user.indexOf(':') + 1));
		}
		TapStandIn.start();
		RisaGatewayStandIn.start();
		System.out.println("Stand-ins running: SMTP, FTP, TAP, RISA gateway. Stop with Ctrl-C.");
		Thread.currentThread().join();
	}
}
