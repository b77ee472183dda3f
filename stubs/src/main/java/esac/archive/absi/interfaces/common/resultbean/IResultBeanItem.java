/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.interfaces.common.resultbean;

import java.util.List;
import java.util.Map;

/** One row of a result: its values keyed by attribute, function item or name. */
@SuppressWarnings("rawtypes")
public interface IResultBeanItem {
	Map getAttributes();
	List getChildren();
}
