package esac.archive.nxsa.xingest.ingestor.pps.fits.rgs;

import esac.archive.nxsa.xingest.ingestor.pps.fits.rgs.ext.RgsFluxedExtension;

import java.io.File;
import java.io.IOException;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.BinaryTableHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;

import org.apache.log4j.Logger;

/**
 * Reader of an RGS fluxed spectrum pipeline product: its FLUXED table.
 */
public class RgsFluxedFits {

	private static Logger logger = Logger.getLogger(RgsFluxedFits.class);

	/** Name of the spectrum extension. */
	private static final String FLUXED_EXTENSION = "FLUXED";

	private final File file;

	private RgsFluxedExtension fluxedExtension;

	public RgsFluxedFits(File file) {
		this.file = file;
	}

	/**
	 * Reads the FLUXED extension. Gzip-compressed files (.FTZ) are detected and decompressed by
	 * nom-tam-fits.
	 */
	public void populateExtensions() throws FitsException, IOException {
		logger.info("Reading RGS fluxed spectrum " + file);
		try (Fits fits = new Fits(file)) {
			BasicHDU<?> hdu = fits.getHDU(FLUXED_EXTENSION);
			if (!(hdu instanceof BinaryTableHDU)) {
				throw new FitsException("No " + FLUXED_EXTENSION + " binary table in " + file);
			}
			fluxedExtension = new RgsFluxedExtension((BinaryTableHDU) hdu);
		}
	}

	/** The FLUXED table, or null before {@link #populateExtensions()}. */
	public RgsFluxedExtension getFluxedExtension() {
		return fluxedExtension;
	}
}
