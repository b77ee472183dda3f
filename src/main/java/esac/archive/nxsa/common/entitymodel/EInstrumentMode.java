/*
 * Defines the INSTRUMENT_MODE entity as a singleton that pairs an INSTRUMENT string with a MODE
 * string. It has no foreign key of its own. NXSAModel points EXPOSURE.INSTRUMENT_MODE_OID at
 * INSTRUMENT_MODE_OID, so exposures reach it and not the reverse.
 */
package esac.archive.nxsa.common.entitymodel;

import esac.archive.absi.interfaces.common.entitymodel.Attribute;
import esac.archive.absi.interfaces.common.entitymodel.Entity;
import esac.archive.absi.interfaces.common.entitymodel.LiteralType;

/**
 * Entity INSTRUMENT_MODE: an instrument and one of its observing modes
 */
public final class EInstrumentMode extends Entity {

	private static final long serialVersionUID = 1L;

	private static final EInstrumentMode INSTANCE = new EInstrumentMode();

	public final Attribute INSTRUMENT_MODE_OID = attribute("INSTRUMENT_MODE_OID", LiteralType.INTEGER);
	public final Attribute INSTRUMENT_MODE_ID = attribute("INSTRUMENT_MODE_ID", LiteralType.STRING);
	public final Attribute INSTRUMENT = attribute("INSTRUMENT", LiteralType.STRING);
	public final Attribute MODE = attribute("MODE", LiteralType.STRING);

	private EInstrumentMode() {
		super("INSTRUMENT_MODE");
	}

	public static EInstrumentMode getInstance() {
		return INSTANCE;
	}

	/**
	 * This is the key that EXPOSURE.INSTRUMENT_MODE_OID refers to in NXSAModel's link list.
	 */
	public Attribute getPrimaryAttribute() {
		return INSTRUMENT_MODE_OID;
	}

	public Attribute getOrderByAttribute() {
		return INSTRUMENT_MODE_ID;
	}
}
