/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.interfaces.common.entitymodel;

/** The value type of an attribute or a literal. */
public enum LiteralType {
	STRING, INTEGER, LONG, DOUBLE, BOOLEAN, DATE
}
