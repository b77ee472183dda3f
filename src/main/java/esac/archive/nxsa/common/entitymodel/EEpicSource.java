/*
 * Defines the EPIC_SOURCE entity as a singleton whose fields declare typed columns, plus a
 * distance function. NXSAModel joins OBSERVATION_OID to OBSERVATION.OBSERVATION_OID and registers
 * RA_OBJ and DEC_OBJ as the entity's sky position.
 */
package esac.archive.nxsa.common.entitymodel;

import esac.archive.absi.interfaces.common.entitymodel.Attribute;
import esac.archive.absi.interfaces.common.entitymodel.Entity;
import esac.archive.absi.interfaces.common.entitymodel.EntityFunction;
import esac.archive.absi.interfaces.common.entitymodel.LiteralType;

/**
 * Entity EPIC_SOURCE: a source detected by EPIC in an observation
 */
public final class EEpicSource extends Entity {

	private static final long serialVersionUID = 1L;

	private static final EEpicSource INSTANCE = new EEpicSource();

	public final Attribute EPIC_SOURCE_OID = attribute("EPIC_SOURCE_OID", LiteralType.INTEGER);
	public final Attribute EPIC_SOURCE_ID = attribute("EPIC_SOURCE_ID", LiteralType.STRING);
	public final Attribute OBSERVATION_OID = attribute("OBSERVATION_OID", LiteralType.INTEGER);
	/**
	 * The "deg" unit matters because NXSAModel reads units to tell degrees from hours. Here both
	 * coordinates are in degrees, unlike OBSERVATION.RA_NOM, which is in hours.
	 */
	public final Attribute RA_OBJ = attribute("RA_OBJ", LiteralType.DOUBLE, "deg");
	public final Attribute DEC_OBJ = attribute("DEC_OBJ", LiteralType.DOUBLE, "deg");

	/** Distance to the given position, in radians */
	public final EntityFunction EPIC_SOURCE_DISTANCE_EQUATORIAL = function("EPIC_SOURCE_DISTANCE_EQUATORIAL", LiteralType.DOUBLE);

	private EEpicSource() {
		super("EPIC_SOURCE");
	}

	public static EEpicSource getInstance() {
		return INSTANCE;
	}

	public Attribute getPrimaryAttribute() {
		return EPIC_SOURCE_OID;
	}

	/**
	 * Rows sort by the text id, not by the numeric key that getPrimaryAttribute returns.
	 */
	public Attribute getOrderByAttribute() {
		return EPIC_SOURCE_ID;
	}
}
