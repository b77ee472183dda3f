/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.modules.common.querybean;

import java.io.Serializable;

/** One sort key of a query. */
public class OrderBy implements Serializable {

	private static final long serialVersionUID = 1L;

	private final AttributeItem attributeItem;
	private final Boolean ascending;

	public OrderBy(AttributeItem attributeItem, Boolean ascending) {
		this.attributeItem = attributeItem;
		this.ascending = ascending;
	}

	public AttributeItem getAttributeItem() {
		return attributeItem;
	}

	public Boolean getAscending() {
		return ascending;
	}

	@Override
	public String toString() {
		return attributeItem + (Boolean.FALSE.equals(ascending) ? " DESC" : " ASC");
	}
}
