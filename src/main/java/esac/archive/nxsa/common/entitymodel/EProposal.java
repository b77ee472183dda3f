/*
 * Defines the PROPOSAL entity as a singleton with type, AO and category columns. It holds no
 * foreign key; NXSAModel points OBSERVATION.PROPOSAL_OID at PROPOSAL_OID.
 */
package esac.archive.nxsa.common.entitymodel;

import esac.archive.absi.interfaces.common.entitymodel.Attribute;
import esac.archive.absi.interfaces.common.entitymodel.Entity;
import esac.archive.absi.interfaces.common.entitymodel.LiteralType;

/**
 * Entity PROPOSAL: an observing proposal
 */
public final class EProposal extends Entity {

	private static final long serialVersionUID = 1L;

	private static final EProposal INSTANCE = new EProposal();

	public final Attribute PROPOSAL_OID = attribute("PROPOSAL_OID", LiteralType.INTEGER);
	public final Attribute PROPOSAL_ID = attribute("PROPOSAL_ID", LiteralType.STRING);
	public final Attribute TYPE = attribute("TYPE", LiteralType.STRING);
	/**
	 * An INTEGER column, unlike TYPE and CATEGORY, which are STRING.
	 */
	public final Attribute AO = attribute("AO", LiteralType.INTEGER);
	public final Attribute CATEGORY = attribute("CATEGORY", LiteralType.STRING);

	private EProposal() {
		super("PROPOSAL");
	}

	public static EProposal getInstance() {
		return INSTANCE;
	}

	/**
	 * This is the key that OBSERVATION's proposal join targets.
	 */
	public Attribute getPrimaryAttribute() {
		return PROPOSAL_OID;
	}

	public Attribute getOrderByAttribute() {
		return PROPOSAL_ID;
	}
}
