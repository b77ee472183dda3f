/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.interfaces.common.entitymodel;

/** An entity (table) of the archive model. */
public interface IEntity {
	String getEntityName();
	Attribute getPrimaryAttribute();
	Attribute getOrderByAttribute();
}
