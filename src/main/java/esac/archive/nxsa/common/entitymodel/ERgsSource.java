/*
 * Defines RGS_SOURCE as a singleton entity with SRC_NUM and a position in degrees. Unlike the EPIC
 * and OM source entities it declares no distance function. NXSAModel still registers RA_OBJ and
 * DEC_OBJ as its position and joins OBSERVATION_OID to OBSERVATION.
 */
package esac.archive.nxsa.common.entitymodel;

import esac.archive.absi.interfaces.common.entitymodel.Attribute;
import esac.archive.absi.interfaces.common.entitymodel.Entity;
import esac.archive.absi.interfaces.common.entitymodel.LiteralType;

/**
 * Entity RGS_SOURCE: a source of an RGS observation
 */
public final class ERgsSource extends Entity {

	private static final long serialVersionUID = 1L;

	private static final ERgsSource INSTANCE = new ERgsSource();

	public final Attribute RGS_SOURCE_OID = attribute("RGS_SOURCE_OID", LiteralType.INTEGER);
	public final Attribute RGS_SOURCE_ID = attribute("RGS_SOURCE_ID", LiteralType.STRING);
	public final Attribute OBSERVATION_OID = attribute("OBSERVATION_OID", LiteralType.INTEGER);
	/**
	 * An INTEGER source number, kept apart from the text RGS_SOURCE_ID used for sorting.
	 */
	public final Attribute SRC_NUM = attribute("SRC_NUM", LiteralType.INTEGER);
	public final Attribute RA_OBJ = attribute("RA_OBJ", LiteralType.DOUBLE, "deg");
	public final Attribute DEC_OBJ = attribute("DEC_OBJ", LiteralType.DOUBLE, "deg");

	private ERgsSource() {
		super("RGS_SOURCE");
	}

	public static ERgsSource getInstance() {
		return INSTANCE;
	}

	public Attribute getPrimaryAttribute() {
		return RGS_SOURCE_OID;
	}

	public Attribute getOrderByAttribute() {
		return RGS_SOURCE_ID;
	}
}
