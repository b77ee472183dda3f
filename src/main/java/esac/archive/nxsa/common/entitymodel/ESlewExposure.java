/*
 * Defines SLEW_EXPOSURE as a singleton entity: a slew image with a position, a time span, NAXIS
 * columns, a FITS path, a field-of-view test and a distance function. NXSAModel joins
 * SLEW_OBSERVATION_OID to SLEW_OBSERVATION. SLEW_SOURCE and SLEW_SOURCE_CAT join to its
 * SLEW_EXPOSURE_OID. Its field-of-view radius is set to 0.5 degrees, against 0.25 for OBSERVATION.
 */
package esac.archive.nxsa.common.entitymodel;

import esac.archive.absi.interfaces.common.entitymodel.Attribute;
import esac.archive.absi.interfaces.common.entitymodel.Entity;
import esac.archive.absi.interfaces.common.entitymodel.EntityFunction;
import esac.archive.absi.interfaces.common.entitymodel.LiteralType;

/**
 * Entity SLEW_EXPOSURE: an exposure (image) of a slew observation
 */
public final class ESlewExposure extends Entity {

	private static final long serialVersionUID = 1L;

	private static final ESlewExposure INSTANCE = new ESlewExposure();

	public final Attribute SLEW_EXPOSURE_OID = attribute("SLEW_EXPOSURE_OID", LiteralType.INTEGER);
	public final Attribute SLEW_EXPOSURE_ID = attribute("SLEW_EXPOSURE_ID", LiteralType.STRING);
	public final Attribute SLEW_OBSERVATION_OID = attribute("SLEW_OBSERVATION_OID", LiteralType.INTEGER);
	/**
	 * The unit is "hours", like OBSERVATION.RA_NOM, and NXSAModel reads it to tell this from
	 * degrees; for example, 1.5 hours means 22.5 degrees.
	 */
	public final Attribute RA = attribute("RA", LiteralType.DOUBLE, "hours");
	public final Attribute DEC = attribute("DEC", LiteralType.DOUBLE, "deg");
	public final Attribute START_UTC = attribute("START_UTC", LiteralType.DATE);
	public final Attribute END_UTC = attribute("END_UTC", LiteralType.DATE);
	/**
	 * NAXIS, NAXIS1 and NAXIS2 are plain INTEGER columns, and the entity checks no relation
	 * between them.
	 */
	public final Attribute NAXIS = attribute("NAXIS", LiteralType.INTEGER);
	public final Attribute NAXIS1 = attribute("NAXIS1", LiteralType.INTEGER);
	public final Attribute NAXIS2 = attribute("NAXIS2", LiteralType.INTEGER);
	public final Attribute FITS_LOCATION = attribute("FITS_LOCATION", LiteralType.STRING);

	/** 1 when the given position is inside the field of view */
	public final EntityFunction IS_IN_SLEW_EXPOSURE_FOV = function("IS_IN_SLEW_EXPOSURE_FOV", LiteralType.INTEGER);
	/** Distance to the given position, in radians */
	public final EntityFunction SLEW_EXPOSURE_DISTANCE_EQUATORIAL = function("SLEW_EXPOSURE_DISTANCE_EQUATORIAL", LiteralType.DOUBLE);

	private ESlewExposure() {
		super("SLEW_EXPOSURE");
	}

	public static ESlewExposure getInstance() {
		return INSTANCE;
	}

	public Attribute getPrimaryAttribute() {
		return SLEW_EXPOSURE_OID;
	}

	public Attribute getOrderByAttribute() {
		return SLEW_EXPOSURE_ID;
	}
}
