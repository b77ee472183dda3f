/*
 * Holds one result line of the proprietary end date calculation. The constructor sets every field
 * and getters read them. With no setters the values stay as built, though the fields are not
 * final. The Date references passed in are stored as given, not copied.
 */
package esac.archive.nxsa.sl.web.servlet.xat.propdates.model;

import java.util.Date;

/**
 * One line of the proprietary end date calculation: the observation, its current and proposed end dates and the rule applied.
 */
public class Output {

	private Integer rev;
	private String obsId;
	private String otacID;
	private String proposalType;
	private String targetName;
	/**
	 * Boxed, so a line may carry no duration (null).
	 */
	private Long obsDuration;
	private Date odfIngestionDate;
	private Date ppsIngestionDate;
	private Date propEndDate;
	private Date proposedPropEndDate;
	private String ruleApplied;
	private String extraInfo;

	/**
	 * Arguments are positional and many share a type: four Dates and six Strings. Swapping, for
	 * example, propEndDate and proposedPropEndDate still compiles but puts each value in the
	 * other's column.
	 */
	public Output(Integer rev, String obsId, String otacID, String proposalType, String targetName, Long obsDuration, Date odfIngestionDate, Date ppsIngestionDate, Date propEndDate, Date proposedPropEndDate, String ruleApplied, String extraInfo) {
		this.rev = rev;
		this.obsId = obsId;
		this.otacID = otacID;
		this.proposalType = proposalType;
		this.targetName = targetName;
		this.obsDuration = obsDuration;
		this.odfIngestionDate = odfIngestionDate;
		this.ppsIngestionDate = ppsIngestionDate;
		this.propEndDate = propEndDate;
		this.proposedPropEndDate = proposedPropEndDate;
		this.ruleApplied = ruleApplied;
		this.extraInfo = extraInfo;
	}

	public Integer getRev() {
		return rev;
	}

	public String getObsId() {
		return obsId;
	}

	public String getOtacID() {
		return otacID;
	}

	public String getProposalType() {
		return proposalType;
	}

	public String getTargetName() {
		return targetName;
	}

	public Long getObsDuration() {
		return obsDuration;
	}

	public Date getOdfIngestionDate() {
		return odfIngestionDate;
	}

	public Date getPpsIngestionDate() {
		return ppsIngestionDate;
	}

	public Date getPropEndDate() {
		return propEndDate;
	}

	public Date getProposedPropEndDate() {
		return proposedPropEndDate;
	}

	public String getRuleApplied() {
		return ruleApplied;
	}

	public String getExtraInfo() {
		return extraInfo;
	}

	@Override
	public String toString() {
		// Prints all twelve fields in declaration order, with null values shown as "null".
		return "Output [rev=" + rev + ", obsId=" + obsId + ", otacID=" + otacID + ", proposalType=" + proposalType + ", targetName=" + targetName + ", obsDuration=" + obsDuration + ", odfIngestionDate=" + odfIngestionDate + ", ppsIngestionDate=" + ppsIngestionDate + ", propEndDate=" + propEndDate + ", proposedPropEndDate=" + proposedPropEndDate + ", ruleApplied=" + ruleApplied + ", extraInfo=" + extraInfo + "]";
	}
}
