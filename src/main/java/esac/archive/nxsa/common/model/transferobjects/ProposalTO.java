/*
 * Serializable holder of one proposal identifier, set once by the constructor and never changed;
 * toString shows it for logs and for the user record's listing.
 */
package esac.archive.nxsa.common.model.transferobjects;

import java.io.Serializable;

/**
 * A proposal linked to a user
 */
public class ProposalTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String proposalId;

	public ProposalTO(String proposalId) {
		this.proposalId = proposalId;
	}

	public String getProposalId() {
		return proposalId;
	}

	@Override
	public String toString() {
		return "ProposalTO[proposalId=" + proposalId + "]";
	}
}
