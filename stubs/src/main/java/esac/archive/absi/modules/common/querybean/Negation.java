/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.modules.common.querybean;

/** NOT condition. */
public class Negation extends Condition {

	private static final long serialVersionUID = 1L;

	private final Condition condition;

	public Negation(Condition condition) {
		this.condition = condition;
	}

	public Condition getCondition() {
		return condition;
	}

	@Override
	public String toString() {
		return "NOT (" + condition + ")";
	}
}
