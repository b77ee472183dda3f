/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.modules.common.querybean;

import java.io.Serializable;

/** A search condition (the WHERE part of a query). */
public abstract class Condition implements Serializable {

	private static final long serialVersionUID = 1L;
}
