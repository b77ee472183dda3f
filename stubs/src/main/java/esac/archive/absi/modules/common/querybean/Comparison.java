/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.modules.common.querybean;

/** left op right. */
public class Comparison extends Condition {

	private static final long serialVersionUID = 1L;

	/** The comparison operators. */
	public enum Type {
		EQ("="), NE("<>"), LT("<"), LE("<="), GT(">"), GE(">="), LIKE("LIKE");

		private final String symbol;

		Type(String symbol) {
			this.symbol = symbol;
		}
	}

	private final Type type;
	private final ScalarItem left;
	private final ScalarItem right;

	public Comparison(Type type, ScalarItem left, ScalarItem right) {
		this.type = type;
		this.left = left;
		this.right = right;
	}

	public Type getType() {
		return type;
	}

	public ScalarItem getLeft() {
		return left;
	}

	public ScalarItem getRight() {
		return right;
	}

	@Override
	public String toString() {
		return left + " " + type.symbol + " " + right;
	}
}
