/*
 * Defines SLEW_SOURCE as a singleton entity with a position, a distance function and key and sort
 * attributes. NXSAModel joins SLEW_EXPOSURE_OID to SLEW_EXPOSURE.SLEW_EXPOSURE_OID and registers
 * RA and DEC as the entity's position.
 */
package esac.archive.nxsa.common.entitymodel;

import esac.archive.absi.interfaces.common.entitymodel.Attribute;
import esac.archive.absi.interfaces.common.entitymodel.Entity;
import esac.archive.absi.interfaces.common.entitymodel.EntityFunction;
import esac.archive.absi.interfaces.common.entitymodel.LiteralType;

/**
 * Entity SLEW_SOURCE: a source detected in a slew exposure
 */
public final class ESlewSource extends Entity {

	private static final long serialVersionUID = 1L;

	private static final ESlewSource INSTANCE = new ESlewSource();

	public final Attribute SLEW_SOURCE_OID = attribute("SLEW_SOURCE_OID", LiteralType.INTEGER);
	public final Attribute SLEW_SOURCE_ID = attribute("SLEW_SOURCE_ID", LiteralType.STRING);
	public final Attribute SLEW_EXPOSURE_OID = attribute("SLEW_EXPOSURE_OID", LiteralType.INTEGER);
	/**
	 * RA is in hours, unlike RA_B6, RA_B7 and RA_B8 of SLEW_SOURCE_CAT, which are in degrees.
	 * NXSAModel relies on this unit tag when it uses the pair as the position.
	 */
	public final Attribute RA = attribute("RA", LiteralType.DOUBLE, "hours");
	public final Attribute DEC = attribute("DEC", LiteralType.DOUBLE, "deg");

	/** Distance to the given position, in radians */
	public final EntityFunction SLEW_SOURCE_DISTANCE_EQUATORIAL = function("SLEW_SOURCE_DISTANCE_EQUATORIAL", LiteralType.DOUBLE);

	private ESlewSource() {
		super("SLEW_SOURCE");
	}

	public static ESlewSource getInstance() {
		return INSTANCE;
	}

	public Attribute getPrimaryAttribute() {
		return SLEW_SOURCE_OID;
	}

	public Attribute getOrderByAttribute() {
		return SLEW_SOURCE_ID;
	}
}
