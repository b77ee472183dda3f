package esac.archive.nxsa.xingest.ingestor.pps.fits.epic.ext;

import esac.archive.nxsa.xingest.ingestor.pps.fits.IBinaryTableEntry;

/**
 * One row of the RATE table: time, background rate and its error. Undefined values are NaN.
 */
public class EpicFbktEntry implements IBinaryTableEntry {

	private final Double time;
	private final Double rate;
	private final Double error;

	EpicFbktEntry(double time, double rate, double error) {
		this.time = time;
		this.rate = rate;
		this.error = error;
	}

	public Double getTime() {
		return time;
	}

	public Double getRate() {
		return rate;
	}

	public Double getError() {
		return error;
	}
}
