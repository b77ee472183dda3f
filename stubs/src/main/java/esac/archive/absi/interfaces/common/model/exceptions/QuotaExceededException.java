/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.interfaces.common.model.exceptions;

/** A retrieval goes beyond the quota the user is allowed. */
public class QuotaExceededException extends Exception {

	private static final long serialVersionUID = 1L;
}
