/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.interfaces.common.entitymodel;

import java.io.Serializable;

/** An attribute (column) of an entity; its complete name is ENTITY.NAME. */
public class Attribute implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String entityName;
	private final String attributeName;
	private LiteralType literalType;
	private final String units;

	public Attribute(IEntity entity, String attributeName, LiteralType literalType, String units) {
		this.entityName = entity.getEntityName();
		this.attributeName = attributeName;
		this.literalType = literalType;
		this.units = units;
	}

	public String getEntityName() {
		return entityName;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public String getCompleteName() {
		return entityName + "." + attributeName;
	}

	public LiteralType getLiteralType() {
		return literalType;
	}

	public void setLiteralType(LiteralType literalType) {
		this.literalType = literalType;
	}

	public String getUnits() {
		return units;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Attribute && ((Attribute) o).getCompleteName().equals(getCompleteName());
	}

	@Override
	public int hashCode() {
		return getCompleteName().hashCode();
	}

	@Override
	public String toString() {
		return getCompleteName();
	}
}
