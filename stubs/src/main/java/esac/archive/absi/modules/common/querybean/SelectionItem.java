/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.modules.common.querybean;

import java.io.Serializable;

/** An item of a query's SELECT list. */
public abstract class SelectionItem implements Serializable {

	private static final long serialVersionUID = 1L;
}
