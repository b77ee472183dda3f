/*
 * Defines RGS_FLUXED_OBSERVATION_IMAGE as a singleton entity with its key, id, observation link
 * and two icon columns. Its key and sort attributes follow the OID and ID pattern of the other
 * entities.
 */
package esac.archive.nxsa.common.entitymodel;

import esac.archive.absi.interfaces.common.entitymodel.Attribute;
import esac.archive.absi.interfaces.common.entitymodel.Entity;
import esac.archive.absi.interfaces.common.entitymodel.LiteralType;

/**
 * Entity RGS_FLUXED_OBSERVATION_IMAGE: the RGS fluxed spectrum image of an observation
 */
public final class ERgsFluxedObservationImage extends Entity {

	private static final long serialVersionUID = 1L;

	private static final ERgsFluxedObservationImage INSTANCE = new ERgsFluxedObservationImage();

	public final Attribute RGS_FLUXED_OBSERVATION_IMAGE_OID = attribute("RGS_FLUXED_OBSERVATION_IMAGE_OID", LiteralType.INTEGER);
	public final Attribute RGS_FLUXED_OBSERVATION_IMAGE_ID = attribute("RGS_FLUXED_OBSERVATION_IMAGE_ID", LiteralType.STRING);
	/**
	 * NXSAModel joins this to OBSERVATION.OBSERVATION_OID, as it does for EPIC_OBSERVATION_IMAGE,
	 * but this entity has no FITS_LOCATION column.
	 */
	public final Attribute OBSERVATION_OID = attribute("OBSERVATION_OID", LiteralType.INTEGER);
	/** ICON and ICON_PREVIEW hold the image bytes (byte[]), shown as Base64 text */
	public final Attribute ICON = attribute("ICON", LiteralType.STRING);
	/**
	 * Typed STRING like ICON, so callers receive the preview as Base64 text.
	 */
	public final Attribute ICON_PREVIEW = attribute("ICON_PREVIEW", LiteralType.STRING);

	private ERgsFluxedObservationImage() {
		super("RGS_FLUXED_OBSERVATION_IMAGE");
	}

	public static ERgsFluxedObservationImage getInstance() {
		return INSTANCE;
	}

	public Attribute getPrimaryAttribute() {
		return RGS_FLUXED_OBSERVATION_IMAGE_OID;
	}

	public Attribute getOrderByAttribute() {
		return RGS_FLUXED_OBSERVATION_IMAGE_ID;
	}
}
