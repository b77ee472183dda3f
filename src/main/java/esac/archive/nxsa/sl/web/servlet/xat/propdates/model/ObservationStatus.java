package esac.archive.nxsa.sl.web.servlet.xat.propdates.model;

/**
 * A line of the observation status file: proposal, OTAC id and whether the observation succeeded.
 */
public class ObservationStatus {

	private String propID;
	private String otacID;
	private boolean success;

	public boolean isSuccess() {
		return success;
	}

	public void setPropID(String propID) {
		this.propID = propID;
	}

	public void setOtacID(String otacID) {
		this.otacID = otacID;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	@Override
	public String toString() {
		return "ObservationStatus [propID=" + propID + ", otacID=" + otacID + ", success=" + success + "]";
	}
}
