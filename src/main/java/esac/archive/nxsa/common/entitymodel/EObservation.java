/*
 * Defines OBSERVATION as a singleton entity with typed columns and two sky functions; it is the
 * hub of the pointed-observation joins. EXPOSURE, EPIC_OBSERVATION_IMAGE,
 * RGS_FLUXED_OBSERVATION_IMAGE and the EPIC, OM and RGS source tables all join to OBSERVATION_OID
 * in NXSAModel. OBSERVATION itself joins PROPOSAL_OID to PROPOSAL. NXSAModel gives it RA_NOM and
 * DEC_NOM as its position and a field-of-view radius of 0.25 degrees.
 */
package esac.archive.nxsa.common.entitymodel;

import esac.archive.absi.interfaces.common.entitymodel.Attribute;
import esac.archive.absi.interfaces.common.entitymodel.Entity;
import esac.archive.absi.interfaces.common.entitymodel.EntityFunction;
import esac.archive.absi.interfaces.common.entitymodel.LiteralType;

/**
 * Entity OBSERVATION: a pointed observation
 */
public final class EObservation extends Entity {

	private static final long serialVersionUID = 1L;

	private static final EObservation INSTANCE = new EObservation();

	public final Attribute OBSERVATION_OID = attribute("OBSERVATION_OID", LiteralType.INTEGER);
	public final Attribute OBSERVATION_ID = attribute("OBSERVATION_ID", LiteralType.STRING);
	public final Attribute PROPOSAL_OID = attribute("PROPOSAL_OID", LiteralType.INTEGER);
	public final Attribute REVOLUTION = attribute("REVOLUTION", LiteralType.INTEGER);
	public final Attribute TARGET = attribute("TARGET", LiteralType.STRING);
	/**
	 * RA_NOM is in hours, unlike the degree coordinates of the source entities. A value of 6.0
	 * hours is 90 degrees, so mixing the two units gives a wrong position.
	 */
	public final Attribute RA_NOM = attribute("RA_NOM", LiteralType.DOUBLE, "hours");
	public final Attribute DEC_NOM = attribute("DEC_NOM", LiteralType.DOUBLE, "deg");
	public final Attribute START_UTC = attribute("START_UTC", LiteralType.DATE);
	public final Attribute END_UTC = attribute("END_UTC", LiteralType.DATE);
	/**
	 * A LONG in seconds, while START_UTC and END_UTC are separate DATE columns; nothing here keeps
	 * DURATION equal to their difference.
	 */
	public final Attribute DURATION = attribute("DURATION", LiteralType.LONG, "s");
	public final Attribute PROPRIETARY_END_DATE = attribute("PROPRIETARY_END_DATE", LiteralType.DATE);
	public final Attribute ODF_PROC_DATE = attribute("ODF_PROC_DATE", LiteralType.DATE);
	public final Attribute PPS_PROC_DATE = attribute("PPS_PROC_DATE", LiteralType.DATE);
	public final Attribute PPS_VERSION = attribute("PPS_VERSION", LiteralType.STRING);

	/** 1 when the given position is inside the field of view */
	public final EntityFunction IS_IN_OBSERVATION_FOV = function("IS_IN_OBSERVATION_FOV", LiteralType.INTEGER);
	/** Distance to the given position, in radians */
	public final EntityFunction OBSERVATION_DISTANCE_EQUATORIAL = function("OBSERVATION_DISTANCE_EQUATORIAL", LiteralType.DOUBLE);

	private EObservation() {
		super("OBSERVATION");
	}

	public static EObservation getInstance() {
		return INSTANCE;
	}

	public Attribute getPrimaryAttribute() {
		return OBSERVATION_OID;
	}

	public Attribute getOrderByAttribute() {
		return OBSERVATION_ID;
	}
}
