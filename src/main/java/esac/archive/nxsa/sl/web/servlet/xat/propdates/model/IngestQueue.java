/*
 * Mutable holder for one ingest queue row of an observation, filled through setters. Only the
 * finish date can be read back. toString prints every field, and unset ones appear as "null".
 */
package esac.archive.nxsa.sl.web.servlet.xat.propdates.model;

import java.util.Date;

/**
 * An entry of the ingest queue of an observation (type O for ODF, P for PPS).
 */
public class IngestQueue {

	private String observationId;
	private String type;
	private Date dateIngestRequested;
	private Date dateIngestStarted;
	/**
	 * Stays null until it is set, so callers of getDateIngestFinished must handle null.
	 */
	private Date dateIngestFinished;

	public Date getDateIngestFinished() {
		return dateIngestFinished;
	}

	public void setObservationId(String observationId) {
		this.observationId = observationId;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setDateIngestRequested(Date dateIngestRequested) {
		this.dateIngestRequested = dateIngestRequested;
	}

	public void setDateIngestStarted(Date dateIngestStarted) {
		this.dateIngestStarted = dateIngestStarted;
	}

	public void setDateIngestFinished(Date dateIngestFinished) {
		this.dateIngestFinished = dateIngestFinished;
	}

	@Override
	public String toString() {
		return "IngestQueue [observationId=" + observationId + ", type=" + type + ", dateIngestRequested=" + dateIngestRequested + ", dateIngestStarted=" + dateIngestStarted + ", dateIngestFinished=" + dateIngestFinished + "]";
	}
}
