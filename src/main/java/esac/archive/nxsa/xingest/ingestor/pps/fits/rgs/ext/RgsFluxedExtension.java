package esac.archive.nxsa.xingest.ingestor.pps.fits.rgs.ext;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import nom.tam.fits.BinaryTableHDU;
import nom.tam.fits.FitsException;

/**
 * The FLUXED table of an RGS fluxed spectrum, one entry per row in file order.
 */
public class RgsFluxedExtension {

	private final List<RgsFluxedEntry> entries = new ArrayList<RgsFluxedEntry>();

	/** Reads the CHANNEL, FLUX and ERROR columns of the table. */
	public RgsFluxedExtension(BinaryTableHDU table) throws FitsException {
		Object channel = table.getColumn("CHANNEL");
		Object flux = table.getColumn("FLUX");
		Object error = table.getColumn("ERROR");
		for (int i = 0; i < table.getNRows(); i++) {
			entries.add(new RgsFluxedEntry((float) Array.getDouble(channel, i), (float) Array.getDouble(flux, i),
					(float) Array.getDouble(error, i)));
		}
	}

	/** The rows of the table. */
	public List<RgsFluxedEntry> getEntrySet() {
		return entries;
	}
}
