/*
 * Defines SLEW_SOURCE_CAT as a singleton entity with one RA and DEC pair for each of bands 6, 7
 * and 8, observation dates and a distance function. NXSAModel joins SLEW_EXPOSURE_OID to
 * SLEW_EXPOSURE.SLEW_EXPOSURE_OID. Of the three pairs, it registers only the band 8 one as the
 * position.
 */
package esac.archive.nxsa.common.entitymodel;

import esac.archive.absi.interfaces.common.entitymodel.Attribute;
import esac.archive.absi.interfaces.common.entitymodel.Entity;
import esac.archive.absi.interfaces.common.entitymodel.EntityFunction;
import esac.archive.absi.interfaces.common.entitymodel.LiteralType;

/**
 * Entity SLEW_SOURCE_CAT: a source of the slew survey catalogue, with its position in bands 6, 7 and 8
 */
public final class ESlewSourceCat extends Entity {

	private static final long serialVersionUID = 1L;

	private static final ESlewSourceCat INSTANCE = new ESlewSourceCat();

	public final Attribute SLEW_SOURCE_CAT_OID = attribute("SLEW_SOURCE_CAT_OID", LiteralType.INTEGER);
	public final Attribute SLEW_SOURCE_CAT_ID = attribute("SLEW_SOURCE_CAT_ID", LiteralType.STRING);
	public final Attribute SLEW_EXPOSURE_OID = attribute("SLEW_EXPOSURE_OID", LiteralType.INTEGER);
	/**
	 * NXSAModel registers only RA_B8 and DEC_B8 as the position. The band 6 and band 7 pairs are
	 * carried as columns, but getPosition never returns them.
	 */
	public final Attribute RA_B6 = attribute("RA_B6", LiteralType.DOUBLE, "deg");
	public final Attribute DEC_B6 = attribute("DEC_B6", LiteralType.DOUBLE, "deg");
	public final Attribute RA_B7 = attribute("RA_B7", LiteralType.DOUBLE, "deg");
	public final Attribute DEC_B7 = attribute("DEC_B7", LiteralType.DOUBLE, "deg");
	public final Attribute RA_B8 = attribute("RA_B8", LiteralType.DOUBLE, "deg");
	public final Attribute DEC_B8 = attribute("DEC_B8", LiteralType.DOUBLE, "deg");
	/**
	 * DATE_OBS and DATE_END are DATE columns, just as START_UTC and END_UTC are on SLEW_EXPOSURE.
	 */
	public final Attribute DATE_OBS = attribute("DATE_OBS", LiteralType.DATE);
	public final Attribute DATE_END = attribute("DATE_END", LiteralType.DATE);

	/** Distance to the given position, in radians */
	public final EntityFunction SLEW_SOURCE_CAT_DISTANCE_EQUATORIAL = function("SLEW_SOURCE_CAT_DISTANCE_EQUATORIAL", LiteralType.DOUBLE);

	private ESlewSourceCat() {
		super("SLEW_SOURCE_CAT");
	}

	public static ESlewSourceCat getInstance() {
		return INSTANCE;
	}

	public Attribute getPrimaryAttribute() {
		return SLEW_SOURCE_CAT_OID;
	}

	public Attribute getOrderByAttribute() {
		return SLEW_SOURCE_CAT_ID;
	}
}
