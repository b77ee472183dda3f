/*
 * Defines EXPOSURE_IMAGE as a singleton entity with typed columns, EXPOSURE_IMAGE_OID as key and
 * EXPOSURE_IMAGE_ID as sort column. NXSAModel joins EXPOSURE_OID to EXPOSURE.EXPOSURE_OID, so
 * these images reach an observation only through EXPOSURE.
 */
package esac.archive.nxsa.common.entitymodel;

import esac.archive.absi.interfaces.common.entitymodel.Attribute;
import esac.archive.absi.interfaces.common.entitymodel.Entity;
import esac.archive.absi.interfaces.common.entitymodel.LiteralType;

/**
 * Entity EXPOSURE_IMAGE: the images of an exposure
 */
public final class EExposureImage extends Entity {

	private static final long serialVersionUID = 1L;

	private static final EExposureImage INSTANCE = new EExposureImage();

	public final Attribute EXPOSURE_IMAGE_OID = attribute("EXPOSURE_IMAGE_OID", LiteralType.INTEGER);
	public final Attribute EXPOSURE_IMAGE_ID = attribute("EXPOSURE_IMAGE_ID", LiteralType.STRING);
	public final Attribute EXPOSURE_OID = attribute("EXPOSURE_OID", LiteralType.INTEGER);
	public final Attribute FITS_LOCATION_BKG = attribute("FITS_LOCATION_BKG", LiteralType.STRING);
	/** ICON and ICON_PREVIEW hold the image bytes (byte[]), shown as Base64 text */
	public final Attribute ICON = attribute("ICON", LiteralType.STRING);
	/**
	 * Typed STRING like ICON, so the preview bytes reach callers as Base64 text.
	 */
	public final Attribute ICON_PREVIEW = attribute("ICON_PREVIEW", LiteralType.STRING);

	private EExposureImage() {
		super("EXPOSURE_IMAGE");
	}

	public static EExposureImage getInstance() {
		return INSTANCE;
	}

	/**
	 * The numeric OID is the key, while getOrderByAttribute sorts by the text id.
	 */
	public Attribute getPrimaryAttribute() {
		return EXPOSURE_IMAGE_OID;
	}

	public Attribute getOrderByAttribute() {
		return EXPOSURE_IMAGE_ID;
	}
}
