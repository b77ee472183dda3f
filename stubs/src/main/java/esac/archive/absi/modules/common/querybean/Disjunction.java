/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.modules.common.querybean;

import java.util.List;
import java.util.stream.Collectors;

/** At least one condition holds (an empty list never holds). */
public class Disjunction extends Condition {

	private static final long serialVersionUID = 1L;

	private final List<Condition> conditions;

	public Disjunction(List<Condition> conditions) {
		this.conditions = conditions;
	}

	public List<Condition> getConditions() {
		return conditions;
	}

	@Override
	public String toString() {
		return conditions.isEmpty() ? "FALSE"
				: conditions.stream().map(String::valueOf).collect(Collectors.joining(" OR ", "(", ")"));
	}
}
