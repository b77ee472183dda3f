package esac.archive.nxsa.xingest.ingestor.pps.fits.rgs.ext;

import esac.archive.nxsa.xingest.ingestor.pps.fits.IBinaryTableEntry;

/**
 * One row of the FLUXED table: bin centre, flux and its error. Undefined values are NaN.
 */
public class RgsFluxedEntry implements IBinaryTableEntry {

	private final Float channel;
	private final Float flux;
	private final Float error;

	RgsFluxedEntry(float channel, float flux, float error) {
		this.channel = channel;
		this.flux = flux;
		this.error = error;
	}

	public Float getChannel() {
		return channel;
	}

	public Float getFlux() {
		return flux;
	}

	public Float getError() {
		return error;
	}
}
