/*
 * Describes the EPIC_OBSERVATION_IMAGE table as one shared entity object. Each public field
 * registers a typed column through the inherited attribute factory, and the two overrides name the
 * key column and the sort column. NXSAModel joins OBSERVATION_OID to OBSERVATION.OBSERVATION_OID.
 */
package esac.archive.nxsa.common.entitymodel;

import esac.archive.absi.interfaces.common.entitymodel.Attribute;
import esac.archive.absi.interfaces.common.entitymodel.Entity;
import esac.archive.absi.interfaces.common.entitymodel.LiteralType;

/**
 * Entity EPIC_OBSERVATION_IMAGE: the EPIC image of an observation
 */
public final class EEpicObservationImage extends Entity {

	private static final long serialVersionUID = 1L;

	/**
	 * Built once when the class initializes. The private constructor makes this the only instance,
	 * which getInstance and NXSAModel both hand out.
	 */
	private static final EEpicObservationImage INSTANCE = new EEpicObservationImage();

	public final Attribute EPIC_OBSERVATION_IMAGE_OID = attribute("EPIC_OBSERVATION_IMAGE_OID", LiteralType.INTEGER);
	public final Attribute EPIC_OBSERVATION_IMAGE_ID = attribute("EPIC_OBSERVATION_IMAGE_ID", LiteralType.STRING);
	public final Attribute OBSERVATION_OID = attribute("OBSERVATION_OID", LiteralType.INTEGER);
	public final Attribute FITS_LOCATION = attribute("FITS_LOCATION", LiteralType.STRING);
	/** ICON and ICON_PREVIEW hold the image bytes (byte[]), shown as Base64 text */
	public final Attribute ICON = attribute("ICON", LiteralType.STRING);
	/**
	 * Declared STRING like ICON, so callers read the preview as Base64 text rather than as raw
	 * bytes.
	 */
	public final Attribute ICON_PREVIEW = attribute("ICON_PREVIEW", LiteralType.STRING);

	private EEpicObservationImage() {
		super("EPIC_OBSERVATION_IMAGE");
	}

	public static EEpicObservationImage getInstance() {
		return INSTANCE;
	}

	public Attribute getPrimaryAttribute() {
		return EPIC_OBSERVATION_IMAGE_OID;
	}

	public Attribute getOrderByAttribute() {
		return EPIC_OBSERVATION_IMAGE_ID;
	}
}
