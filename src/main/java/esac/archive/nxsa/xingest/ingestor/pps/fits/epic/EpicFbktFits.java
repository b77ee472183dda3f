package esac.archive.nxsa.xingest.ingestor.pps.fits.epic;

import esac.archive.nxsa.xingest.ingestor.pps.fits.epic.ext.EpicFbktExtension;

import java.io.File;
import java.io.IOException;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.BinaryTableHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;
import nom.tam.fits.Header;

import org.apache.log4j.Logger;

/**
 * Reader of an EPIC flaring background time series (FBKTSR) pipeline product: the RATE table
 * and the optimal background rate threshold (BGOPTCUT) that the pipeline writes in its header.
 */
public class EpicFbktFits {

	private static Logger logger = Logger.getLogger(EpicFbktFits.class);

	/** Name of the time series extension. */
	private static final String RATE_EXTENSION = "RATE";

	/** Header keyword of the optimal background rate threshold. */
	private static final String OPTIMAL_THRESHOLD_KEYWORD = "BGOPTCUT";

	private final File file;

	private EpicFbktExtension fbktExtension;

	private Double optimThreshold;

	public EpicFbktFits(File file) {
		this.file = file;
	}

	/**
	 * Reads the RATE extension and the threshold. Gzip-compressed files (.FTZ) are detected and
	 * decompressed by nom-tam-fits.
	 */
	public void populateExtensions() throws FitsException, IOException {
		logger.info("Reading EPIC background time series " + file);
		try (Fits fits = new Fits(file)) {
			BasicHDU<?> hdu = fits.getHDU(RATE_EXTENSION);
			if (!(hdu instanceof BinaryTableHDU)) {
				throw new FitsException("No " + RATE_EXTENSION + " binary table in " + file);
			}
			fbktExtension = new EpicFbktExtension((BinaryTableHDU) hdu);
			// bkgoptrate writes the keyword in the time series header; the primary header is the fallback
			Header header = hdu.getHeader();
			if (!header.containsKey(OPTIMAL_THRESHOLD_KEYWORD)) {
				header = fits.getHDU(0).getHeader();
			}
			optimThreshold = header.containsKey(OPTIMAL_THRESHOLD_KEYWORD)
					? Double.valueOf(header.getDoubleValue(OPTIMAL_THRESHOLD_KEYWORD)) : null;
		}
	}

	/** The RATE table, or null before {@link #populateExtensions()}. */
	public EpicFbktExtension getFbktExtension() {
		return fbktExtension;
	}

	/** The optimal background rate threshold, or null if the file holds none. */
	public Double getOptimThreshold() {
		return optimThreshold;
	}
}
