/*
 * Defines PROPOSAL_OBSERVATION_INFO as a singleton entity that holds an OTAC_ID for an
 * OBSERVATION_ID. Because NXSAModel declares no link for it, getLinks offers no path to it, and
 * any join must be written by the query.
 */
package esac.archive.nxsa.common.entitymodel;

import esac.archive.absi.interfaces.common.entitymodel.Attribute;
import esac.archive.absi.interfaces.common.entitymodel.Entity;
import esac.archive.absi.interfaces.common.entitymodel.LiteralType;

/**
 * Entity PROPOSAL_OBSERVATION_INFO: the OTAC id of an observation of a proposal; tied to OBSERVATION by OBSERVATION_ID
 */
public final class EProposalObservationInfo extends Entity {

	private static final long serialVersionUID = 1L;

	private static final EProposalObservationInfo INSTANCE = new EProposalObservationInfo();

	public final Attribute PROPOSAL_OBSERVATION_INFO_OID = attribute("PROPOSAL_OBSERVATION_INFO_OID", LiteralType.INTEGER);
	public final Attribute PROPOSAL_OBSERVATION_INFO_ID = attribute("PROPOSAL_OBSERVATION_INFO_ID", LiteralType.STRING);
	/**
	 * A STRING that matches OBSERVATION.OBSERVATION_ID, not OBSERVATION_OID; there is no
	 * PROPOSAL_OID column here either.
	 */
	public final Attribute OBSERVATION_ID = attribute("OBSERVATION_ID", LiteralType.STRING);
	public final Attribute OTAC_ID = attribute("OTAC_ID", LiteralType.STRING);

	private EProposalObservationInfo() {
		super("PROPOSAL_OBSERVATION_INFO");
	}

	public static EProposalObservationInfo getInstance() {
		return INSTANCE;
	}

	/**
	 * Its own numeric key, which no declared link refers to.
	 */
	public Attribute getPrimaryAttribute() {
		return PROPOSAL_OBSERVATION_INFO_OID;
	}

	public Attribute getOrderByAttribute() {
		return PROPOSAL_OBSERVATION_INFO_ID;
	}
}
