/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.interfaces.common.entitymodel;

import java.io.Serializable;

/** A function of an entity, called in ADQL as ENTITY.NAME(args). */
public class EntityFunction implements Serializable {

	private static final long serialVersionUID = 1L;

	private final IEntity entity;
	private final String functionName;
	private final LiteralType returnType;

	public EntityFunction(IEntity entity, String functionName, LiteralType returnType) {
		this.entity = entity;
		this.functionName = functionName;
		this.returnType = returnType;
	}

	public IEntity getEntity() {
		return entity;
	}

	public String getFunctionName() {
		return functionName;
	}

	public LiteralType getReturnType() {
		return returnType;
	}

	@Override
	public String toString() {
		return entity.getEntityName() + "." + functionName;
	}
}
