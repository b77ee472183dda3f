/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.modules.common.adqltoquerybean;

import esac.archive.absi.interfaces.common.entitymodel.ArchiveModel;

/** Holds the archive model through which QueryBeanFactory resolves the names of a query. */
public final class DataModelParser {

	private static ArchiveModel model;

	private DataModelParser() {
	}

	public static synchronized void setModel(ArchiveModel archiveModel) {
		model = archiveModel;
	}

	public static synchronized ArchiveModel getModel() {
		if (model == null) {
			throw new IllegalStateException("No archive model set for the ADQL parser");
		}
		return model;
	}
}
