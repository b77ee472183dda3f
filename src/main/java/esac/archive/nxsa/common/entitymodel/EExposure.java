/*
 * Defines the EXPOSURE entity as a singleton with typed columns, keyed by EXPOSURE_OID and sorted
 * by EXPOSURE_ID. NXSAModel joins OBSERVATION_OID to OBSERVATION and INSTRUMENT_MODE_OID to
 * INSTRUMENT_MODE. It also maps the names EPIC_EXPOSURE, OM_EXPOSURE and RGS_EXPOSURE to this same
 * object, so a lookup of any of them returns EXPOSURE.
 */
package esac.archive.nxsa.common.entitymodel;

import esac.archive.absi.interfaces.common.entitymodel.Attribute;
import esac.archive.absi.interfaces.common.entitymodel.Entity;
import esac.archive.absi.interfaces.common.entitymodel.LiteralType;

/**
 * Entity EXPOSURE: an exposure of one instrument in an observation
 */
public final class EExposure extends Entity {

	private static final long serialVersionUID = 1L;

	private static final EExposure INSTANCE = new EExposure();

	public final Attribute EXPOSURE_OID = attribute("EXPOSURE_OID", LiteralType.INTEGER);
	public final Attribute EXPOSURE_ID = attribute("EXPOSURE_ID", LiteralType.STRING);
	public final Attribute OBSERVATION_OID = attribute("OBSERVATION_OID", LiteralType.INTEGER);
	public final Attribute INSTRUMENT_MODE_OID = attribute("INSTRUMENT_MODE_OID", LiteralType.INTEGER);
	public final Attribute IS_SCIENTIFIC = attribute("IS_SCIENTIFIC", LiteralType.BOOLEAN);
	public final Attribute FILTER = attribute("FILTER", LiteralType.STRING);

	private EExposure() {
		// NXSAModel keys this entity by the name passed here, in getEntity and in its position and
		// field-of-view maps.
		super("EXPOSURE");
	}

	public static EExposure getInstance() {
		return INSTANCE;
	}

	public Attribute getPrimaryAttribute() {
		return EXPOSURE_OID;
	}

	public Attribute getOrderByAttribute() {
		return EXPOSURE_ID;
	}
}
