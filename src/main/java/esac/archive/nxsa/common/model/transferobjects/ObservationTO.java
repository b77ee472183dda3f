package esac.archive.nxsa.common.model.transferobjects;

import java.io.Serializable;
import java.util.Date;

/**
 * An observation granted to a user, or an observation with its new proprietary end date
 */
public class ObservationTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String observationId;
	private Date propEndDate;

	public ObservationTO() {
	}

	public ObservationTO(String observationId, Date propEndDate) {
		this.observationId = observationId;
		this.propEndDate = propEndDate;
	}

	public String getObservationId() {
		return observationId;
	}

	public void setObservationId(String observationId) {
		this.observationId = observationId;
	}

	/** The (new) proprietary end date of the observation */
	public Date getPropEndDate() {
		return propEndDate;
	}

	public void setPropEndDate(Date propEndDate) {
		this.propEndDate = propEndDate;
	}

	@Override
	public String toString() {
		return "ObservationTO[observationId=" + observationId + ", propEndDate=" + propEndDate + "]";
	}
}
