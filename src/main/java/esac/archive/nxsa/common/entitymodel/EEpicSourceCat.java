/*
 * Defines the EPIC_SOURCE_CAT catalogue entity as a singleton with typed columns, a distance
 * function, EPIC_SOURCE_CAT_OID as key and EPIC_SOURCE_CAT_ID as sort column. NXSAModel links
 * OBSERVATION_OID to OBSERVATION.OBSERVATION_OID and uses RA_OBJ and DEC_OBJ as its position.
 */
package esac.archive.nxsa.common.entitymodel;

import esac.archive.absi.interfaces.common.entitymodel.Attribute;
import esac.archive.absi.interfaces.common.entitymodel.Entity;
import esac.archive.absi.interfaces.common.entitymodel.EntityFunction;
import esac.archive.absi.interfaces.common.entitymodel.LiteralType;

/**
 * Entity EPIC_SOURCE_CAT: a detection of the EPIC serendipitous source catalogue
 */
public final class EEpicSourceCat extends Entity {

	private static final long serialVersionUID = 1L;

	private static final EEpicSourceCat INSTANCE = new EEpicSourceCat();

	public final Attribute EPIC_SOURCE_CAT_OID = attribute("EPIC_SOURCE_CAT_OID", LiteralType.INTEGER);
	public final Attribute EPIC_SOURCE_CAT_ID = attribute("EPIC_SOURCE_CAT_ID", LiteralType.STRING);
	public final Attribute OBSERVATION_OID = attribute("OBSERVATION_OID", LiteralType.INTEGER);
	public final Attribute RA_OBJ = attribute("RA_OBJ", LiteralType.DOUBLE, "deg");
	public final Attribute DEC_OBJ = attribute("DEC_OBJ", LiteralType.DOUBLE, "deg");
	/**
	 * A plain INTEGER column; the entity attaches no meaning or range to its values.
	 */
	public final Attribute SUM_FLAG = attribute("SUM_FLAG", LiteralType.INTEGER);

	/** Distance to the given position, in radians */
	public final EntityFunction EPIC_SOURCE_CAT_DISTANCE_EQUATORIAL = function("EPIC_SOURCE_CAT_DISTANCE_EQUATORIAL", LiteralType.DOUBLE);

	private EEpicSourceCat() {
		super("EPIC_SOURCE_CAT");
	}

	public static EEpicSourceCat getInstance() {
		return INSTANCE;
	}

	public Attribute getPrimaryAttribute() {
		return EPIC_SOURCE_CAT_OID;
	}

	public Attribute getOrderByAttribute() {
		return EPIC_SOURCE_CAT_ID;
	}
}
