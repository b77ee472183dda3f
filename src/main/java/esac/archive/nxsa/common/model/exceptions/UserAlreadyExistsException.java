package esac.archive.nxsa.common.model.exceptions;

/**
 * Thrown when a new user is registered with a username that is already taken
 */
public class UserAlreadyExistsException extends Exception {

	private static final long serialVersionUID = 1L;

	public UserAlreadyExistsException(String message) {
		super(message);
	}
}
