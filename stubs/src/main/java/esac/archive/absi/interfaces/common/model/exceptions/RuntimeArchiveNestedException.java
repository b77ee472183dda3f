/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.interfaces.common.model.exceptions;

/** Unchecked wrapper of an unexpected failure inside the archive services. */
public class RuntimeArchiveNestedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public RuntimeArchiveNestedException(Throwable cause) {
		super(cause);
	}
}
