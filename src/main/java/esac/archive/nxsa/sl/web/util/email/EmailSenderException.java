/*
 * Checked exception through which EmailSender reports failed argument checks and wrapped mail or
 * attachment errors.
 */
package esac.archive.nxsa.sl.web.util.email;

public class EmailSenderException extends Exception {

	public EmailSenderException() {
		super();
	}

	public EmailSenderException(String arg0, Throwable arg1) {
		super(arg0, arg1);
	}

	public EmailSenderException(String arg0) {
		super(arg0);
	}

	public EmailSenderException(Throwable arg0) {
		super(arg0);
	}

}
