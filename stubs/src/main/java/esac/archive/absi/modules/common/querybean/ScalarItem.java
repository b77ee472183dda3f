/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.modules.common.querybean;

/** A single-valued item: an attribute, a literal or a function call. */
public abstract class ScalarItem extends SelectionItem {

	private static final long serialVersionUID = 1L;
}
