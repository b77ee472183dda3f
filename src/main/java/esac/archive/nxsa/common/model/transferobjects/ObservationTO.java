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

	public ObservationTO(String observationId, Date propEndDate) {
		this.observationId = observationId;
		this.propEndDate = propEndDate;
	}

	public String getObservationId() {
		return observationId;
	}

	/** The (new) proprietary end date of the observation */
	public Date getPropEndDate() {
		return propEndDate;
	}

	@Override
	public String toString() {
		return "ObservationTO[observationId=" + observationId + ", propEndDate=" + propEndDate + "]";
	}
}
