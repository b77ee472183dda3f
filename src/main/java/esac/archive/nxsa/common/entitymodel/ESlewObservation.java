/*
 * Defines SLEW_OBSERVATION as a singleton entity with only key, id and REVOLUTION columns and no
 * position of its own. NXSAModel links SLEW_EXPOSURE.SLEW_OBSERVATION_OID to it, so the sky
 * position lives on its exposures.
 */
package esac.archive.nxsa.common.entitymodel;

import esac.archive.absi.interfaces.common.entitymodel.Attribute;
import esac.archive.absi.interfaces.common.entitymodel.Entity;
import esac.archive.absi.interfaces.common.entitymodel.LiteralType;

/**
 * Entity SLEW_OBSERVATION: a slew observation
 */
public final class ESlewObservation extends Entity {

	private static final long serialVersionUID = 1L;

	private static final ESlewObservation INSTANCE = new ESlewObservation();

	public final Attribute SLEW_OBSERVATION_OID = attribute("SLEW_OBSERVATION_OID", LiteralType.INTEGER);
	public final Attribute SLEW_OBSERVATION_ID = attribute("SLEW_OBSERVATION_ID", LiteralType.STRING);
	/**
	 * An INTEGER like OBSERVATION.REVOLUTION; no join is declared on it.
	 */
	public final Attribute REVOLUTION = attribute("REVOLUTION", LiteralType.INTEGER);

	private ESlewObservation() {
		super("SLEW_OBSERVATION");
	}

	public static ESlewObservation getInstance() {
		return INSTANCE;
	}

	public Attribute getPrimaryAttribute() {
		return SLEW_OBSERVATION_OID;
	}

	public Attribute getOrderByAttribute() {
		return SLEW_OBSERVATION_ID;
	}
}
