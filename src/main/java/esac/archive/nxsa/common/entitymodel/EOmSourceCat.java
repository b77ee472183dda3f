/*
 * Defines the OM_SOURCE_CAT catalogue entity as a singleton with the same column layout as
 * OM_SOURCE: key, id, observation link, a position in degrees and a distance function. NXSAModel
 * registers RA_OBJ and DEC_OBJ as its position and joins it to OBSERVATION.
 */
package esac.archive.nxsa.common.entitymodel;

import esac.archive.absi.interfaces.common.entitymodel.Attribute;
import esac.archive.absi.interfaces.common.entitymodel.Entity;
import esac.archive.absi.interfaces.common.entitymodel.EntityFunction;
import esac.archive.absi.interfaces.common.entitymodel.LiteralType;

/**
 * Entity OM_SOURCE_CAT: a source of the OM serendipitous ultraviolet source catalogue
 */
public final class EOmSourceCat extends Entity {

	private static final long serialVersionUID = 1L;

	private static final EOmSourceCat INSTANCE = new EOmSourceCat();

	public final Attribute OM_SOURCE_CAT_OID = attribute("OM_SOURCE_CAT_OID", LiteralType.INTEGER);
	public final Attribute OM_SOURCE_CAT_ID = attribute("OM_SOURCE_CAT_ID", LiteralType.STRING);
	/**
	 * NXSAModel joins this to OBSERVATION.OBSERVATION_OID, the same target as
	 * OM_SOURCE.OBSERVATION_OID.
	 */
	public final Attribute OBSERVATION_OID = attribute("OBSERVATION_OID", LiteralType.INTEGER);
	public final Attribute RA_OBJ = attribute("RA_OBJ", LiteralType.DOUBLE, "deg");
	public final Attribute DEC_OBJ = attribute("DEC_OBJ", LiteralType.DOUBLE, "deg");

	/** Distance to the given position, in radians */
	public final EntityFunction OM_SOURCE_CAT_DISTANCE_EQUATORIAL = function("OM_SOURCE_CAT_DISTANCE_EQUATORIAL", LiteralType.DOUBLE);

	/**
	 * NXSAModel stores the entity under this name, and getEntity upper-cases its input, so a
	 * lookup of "om_source_cat" also resolves here.
	 */
	private EOmSourceCat() {
		super("OM_SOURCE_CAT");
	}

	public static EOmSourceCat getInstance() {
		return INSTANCE;
	}

	public Attribute getPrimaryAttribute() {
		return OM_SOURCE_CAT_OID;
	}

	public Attribute getOrderByAttribute() {
		return OM_SOURCE_CAT_ID;
	}
}
