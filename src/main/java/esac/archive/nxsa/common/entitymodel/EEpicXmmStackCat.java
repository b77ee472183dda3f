/*
 * Defines the EPIC_XMM_STACK_CAT entity as a singleton with typed columns, a distance function and
 * its key and sort attributes. Unlike the other source entities it has no OBSERVATION_OID column.
 * NXSAModel therefore declares no join for it and only registers RA_OBJ and DEC_OBJ as its
 * position.
 */
package esac.archive.nxsa.common.entitymodel;

import esac.archive.absi.interfaces.common.entitymodel.Attribute;
import esac.archive.absi.interfaces.common.entitymodel.Entity;
import esac.archive.absi.interfaces.common.entitymodel.EntityFunction;
import esac.archive.absi.interfaces.common.entitymodel.LiteralType;

/**
 * Entity EPIC_XMM_STACK_CAT: a source of the catalogue of stacked EPIC observations
 */
public final class EEpicXmmStackCat extends Entity {

	private static final long serialVersionUID = 1L;

	/**
	 * Created at class initialization; the private constructor keeps it the only instance.
	 */
	private static final EEpicXmmStackCat INSTANCE = new EEpicXmmStackCat();

	public final Attribute EPIC_XMM_STACK_CAT_OID = attribute("EPIC_XMM_STACK_CAT_OID", LiteralType.INTEGER);
	public final Attribute EPIC_XMM_STACK_CAT_ID = attribute("EPIC_XMM_STACK_CAT_ID", LiteralType.STRING);
	public final Attribute RA_OBJ = attribute("RA_OBJ", LiteralType.DOUBLE, "deg");
	public final Attribute DEC_OBJ = attribute("DEC_OBJ", LiteralType.DOUBLE, "deg");

	/** Distance to the given position, in radians */
	public final EntityFunction EPIC_XMM_STACK_CAT_DISTANCE_EQUATORIAL = function("EPIC_XMM_STACK_CAT_DISTANCE_EQUATORIAL", LiteralType.DOUBLE);

	private EEpicXmmStackCat() {
		super("EPIC_XMM_STACK_CAT");
	}

	public static EEpicXmmStackCat getInstance() {
		return INSTANCE;
	}

	public Attribute getPrimaryAttribute() {
		return EPIC_XMM_STACK_CAT_OID;
	}

	public Attribute getOrderByAttribute() {
		return EPIC_XMM_STACK_CAT_ID;
	}
}
