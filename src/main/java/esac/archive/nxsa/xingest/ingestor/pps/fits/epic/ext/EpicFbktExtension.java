package esac.archive.nxsa.xingest.ingestor.pps.fits.epic.ext;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import nom.tam.fits.BinaryTableHDU;
import nom.tam.fits.FitsException;

/**
 * The RATE table of an EPIC flaring background time series, one entry per row in file order.
 */
public class EpicFbktExtension {

	private final List<EpicFbktEntry> entries = new ArrayList<EpicFbktEntry>();

	/** Reads the TIME, RATE and ERROR columns of the table. */
	public EpicFbktExtension(BinaryTableHDU table) throws FitsException {
		Object time = table.getColumn("TIME");
		Object rate = table.getColumn("RATE");
		Object error = table.getColumn("ERROR");
		for (int i = 0; i < table.getNRows(); i++) {
			entries.add(new EpicFbktEntry(Array.getDouble(time, i), Array.getDouble(rate, i), Array.getDouble(error, i)));
		}
	}

	/** The rows of the table. */
	public List<EpicFbktEntry> getEntrySet() {
		return entries;
	}
}
