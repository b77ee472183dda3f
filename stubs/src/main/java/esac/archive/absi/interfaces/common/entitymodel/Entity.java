/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.interfaces.common.entitymodel;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** Base of the model's entities: a named table with its attributes and functions. */
public abstract class Entity implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	private final String entityName;
	private final Map<String, Attribute> attributes = new LinkedHashMap<String, Attribute>();
	private final Map<String, EntityFunction> functions = new LinkedHashMap<String, EntityFunction>();

	protected Entity(String entityName) {
		this.entityName = entityName;
	}

	protected Attribute attribute(String name, LiteralType type) {
		return attribute(name, type, null);
	}

	protected Attribute attribute(String name, LiteralType type, String units) {
		Attribute attribute = new Attribute(this, name, type, units);
		attributes.put(name, attribute);
		return attribute;
	}

	protected EntityFunction function(String name, LiteralType returnType) {
		EntityFunction function = new EntityFunction(this, name, returnType);
		functions.put(name, function);
		return function;
	}

	public String getEntityName() {
		return entityName;
	}

	/** The attribute of that (case-insensitive) name, or null. */
	public Attribute getAttribute(String name) {
		return attributes.get(name.toUpperCase());
	}

	/** The function of that (case-insensitive) name, or null. */
	public EntityFunction getFunction(String name) {
		return functions.get(name.toUpperCase());
	}

	@Override
	public String toString() {
		return entityName;
	}
}
