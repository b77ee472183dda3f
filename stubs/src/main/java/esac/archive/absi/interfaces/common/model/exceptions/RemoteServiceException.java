/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.interfaces.common.model.exceptions;

/** A service (query manager, data distribution) could not be reached or failed. */
public class RemoteServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public RemoteServiceException(Throwable cause) {
		super(cause);
	}
}
