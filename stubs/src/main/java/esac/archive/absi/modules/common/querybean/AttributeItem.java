/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.modules.common.querybean;

import esac.archive.absi.interfaces.common.entitymodel.Attribute;

/** An attribute of the model used in a query. Equal to its Attribute, so either finds the other in a map. */
public class AttributeItem extends ScalarItem {

	private static final long serialVersionUID = 1L;

	private final Attribute attribute;

	public AttributeItem(Attribute attribute) {
		this.attribute = attribute;
	}

	public AttributeItem(AttributeItem other) {
		this(other.getAttribute());
	}

	public Attribute getAttribute() {
		return attribute;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof AttributeItem) {
			return attribute.equals(((AttributeItem) o).getAttribute());
		}
		return attribute.equals(o);
	}

	@Override
	public int hashCode() {
		return attribute.hashCode();
	}

	@Override
	public String toString() {
		return attribute.getCompleteName();
	}
}
