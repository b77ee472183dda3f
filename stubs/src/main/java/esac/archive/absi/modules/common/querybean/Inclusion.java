/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.modules.common.querybean;

import java.util.List;
import java.util.stream.Collectors;

/** attribute IN (values). */
public class Inclusion extends Condition {

	private static final long serialVersionUID = 1L;

	private final AttributeItem attributeItem;
	private final List<LiteralItem> values;

	public Inclusion(AttributeItem attributeItem, List<LiteralItem> values) {
		this.attributeItem = attributeItem;
		this.values = values;
	}

	public AttributeItem getAttributeItem() {
		return attributeItem;
	}

	public List<LiteralItem> getValues() {
		return values;
	}

	@Override
	public String toString() {
		return attributeItem + values.stream().map(String::valueOf).collect(Collectors.joining(", ", " IN (", ")"));
	}
}
