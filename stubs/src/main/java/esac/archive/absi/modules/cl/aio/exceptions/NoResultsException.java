/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.modules.cl.aio.exceptions;

/** A request found nothing to return. */
public class NoResultsException extends Exception {

	private static final long serialVersionUID = 1L;

	public NoResultsException(String message) {
		super(message);
	}
}
