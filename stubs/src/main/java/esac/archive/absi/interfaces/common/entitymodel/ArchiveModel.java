/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.interfaces.common.entitymodel;

import java.io.Serializable;

/** The archive model: resolves entity (and resource class) names to entities. */
public interface ArchiveModel extends Serializable {
	/** The entity of that name, or null. */
	IEntity getEntity(String name);
}
