package esac.archive.nxsa.common.model.exceptions;

/**
 * Thrown when a XAT (archive administration) action is asked by a user who is not a XAT administrator
 */
public class UserIsNotXatAdminException extends Exception {

	private static final long serialVersionUID = 1L;

	public UserIsNotXatAdminException(String message) {
		super(message);
	}
}
