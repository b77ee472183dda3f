/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.modules.common.querybean;

import java.util.Date;

import esac.archive.absi.interfaces.common.entitymodel.LiteralType;
import esac.archive.absi.modules.common.querybean.exceptions.InvalidLiteralItemException;

/** A constant value of a given type. */
public class LiteralItem extends ScalarItem {

	private static final long serialVersionUID = 1L;

	private final Object value;

	public LiteralItem(Object value, LiteralType literalType) throws InvalidLiteralItemException {
		if (value == null || literalType == null) {
			throw new InvalidLiteralItemException("A literal needs a value and a type (value " + value + ", type " + literalType + ")");
		}
		if (!fits(value, literalType)) {
			throw new InvalidLiteralItemException("Value " + value + " of class " + value.getClass().getName()
					+ " is not a valid " + literalType + " literal");
		}
		this.value = value;
	}

	private static boolean fits(Object value, LiteralType type) {
		switch (type) {
		case STRING: return value instanceof String;
		case INTEGER: return value instanceof Integer || value instanceof Short || value instanceof Byte;
		case LONG: return value instanceof Long || value instanceof Integer;
		case DOUBLE: return value instanceof Number;
		case BOOLEAN: return value instanceof Boolean;
		case DATE: return value instanceof Date;
		default: return false;
		}
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return value instanceof String || value instanceof Date ? "'" + value + "'" : String.valueOf(value);
	}
}
