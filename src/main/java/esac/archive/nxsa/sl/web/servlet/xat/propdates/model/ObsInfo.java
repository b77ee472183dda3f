/*
 * Mutable holder for one observation, filled field by field through setters. It holds the
 * observation's identifiers, target, proposal data, processing and ingestion dates, and its
 * current proprietary end date. Every field is an object type, so any field never set stays null
 * and its getter returns null. toString lists all fourteen fields, including those that have a
 * setter but no getter.
 */
package esac.archive.nxsa.sl.web.servlet.xat.propdates.model;

import java.util.Date;

/**
 * An observation with the proposal and ingestion data that decide its proprietary end date.
 */
public class ObsInfo {

	private String obsId;
	/**
	 * Boxed rather than int, so an absent revision is null, and unboxing it into an int would
	 * throw NullPointerException.
	 */
	private Integer rev;
	private String otacId;
	private Date propEndDate;
	private Date odfProcDate;
	private Date ppsProcDate;
	private String ppsVersion;
	private String target;
	/**
	 * Boxed, so it is null when unset; callers that unbox it must check for null first.
	 */
	private Long duration;
	private String proposalId;
	private String proposalType;
	private Integer proposalAO;
	/**
	 * The ODF and PPS ingestion dates are kept apart from the processing dates above, and either
	 * may be null.
	 */
	private Date odfIngestionDate;
	private Date ppsIngestionDate;

	public String getObsId() {
		return obsId;
	}

	public Integer getRev() {
		return rev;
	}

	public String getOtacId() {
		return otacId;
	}

	public Date getPropEndDate() {
		return propEndDate;
	}

	public String getPpsVersion() {
		return ppsVersion;
	}

	public String getTarget() {
		return target;
	}

	public Long getDuration() {
		return duration;
	}

	public String getProposalType() {
		return proposalType;
	}

	public Date getOdfIngestionDate() {
		return odfIngestionDate;
	}

	public Date getPpsIngestionDate() {
		return ppsIngestionDate;
	}

	public void setObsId(String obsId) {
		this.obsId = obsId;
	}

	public void setRev(Integer rev) {
		this.rev = rev;
	}

	public void setOtacId(String otacId) {
		this.otacId = otacId;
	}

	public void setPropEndDate(Date propEndDate) {
		this.propEndDate = propEndDate;
	}

	public void setOdfProcDate(Date odfProcDate) {
		this.odfProcDate = odfProcDate;
	}

	public void setPpsProcDate(Date ppsProcDate) {
		this.ppsProcDate = ppsProcDate;
	}

	public void setPpsVersion(String ppsVersion) {
		this.ppsVersion = ppsVersion;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public void setDuration(Long duration) {
		this.duration = duration;
	}

	public void setProposalId(String proposalId) {
		this.proposalId = proposalId;
	}

	public void setProposalType(String proposalType) {
		this.proposalType = proposalType;
	}

	public void setProposalAO(Integer proposalAO) {
		this.proposalAO = proposalAO;
	}

	public void setOdfIngestionDate(Date odfIngestionDate) {
		this.odfIngestionDate = odfIngestionDate;
	}

	public void setPpsIngestionDate(Date ppsIngestionDate) {
		this.ppsIngestionDate = ppsIngestionDate;
	}

	@Override
	public String toString() {
		return "ObsInfo [obsId=" + obsId + ", rev=" + rev + ", otacId=" + otacId + ", propEndDate=" + propEndDate + ", odfProcDate=" + odfProcDate + ", ppsProcDate=" + ppsProcDate + ", ppsVersion=" + ppsVersion + ", target=" + target + ", duration=" + duration + ", proposalId=" + proposalId + ", proposalType=" + proposalType + ", proposalAO=" + proposalAO + ", odfIngestionDate=" + odfIngestionDate + ", ppsIngestionDate=" + ppsIngestionDate + "]";
	}
}
