/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.modules.common.querybean;

import java.util.List;
import java.util.stream.Collectors;

/** All conditions hold (an empty list always holds). */
public class Conjunction extends Condition {

	private static final long serialVersionUID = 1L;

	private final List<Condition> conditions;

	public Conjunction(List<Condition> conditions) {
		this.conditions = conditions;
	}

	public List<Condition> getConditions() {
		return conditions;
	}

	@Override
	public String toString() {
		return conditions.isEmpty() ? "TRUE"
				: conditions.stream().map(String::valueOf).collect(Collectors.joining(" AND ", "(", ")"));
	}
}
