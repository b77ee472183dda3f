package esac.archive.nxsa.xingest.ingestor.pps.fits;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.BinaryTable;
import nom.tam.fits.BinaryTableHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;
import nom.tam.util.FitsOutputStream;

/**
 * Writes small gzip-compressed pipeline products in the layout the readers read.
 */
public final class FitsTestFiles {

	private FitsTestFiles() {
	}

	/**
	 * An EPIC FBKTSR file: RATE table (TIME real64, RATE and ERROR real32), with BGOPTCUT in the RATE
	 * header and in the primary header where the value is not null.
	 */
	public static void writeEpicFbkt(File file, Double rateThreshold, Double primaryThreshold, double[][] rows)
			throws IOException, FitsException {
		double[] time = new double[rows.length];
		float[] rate = new float[rows.length];
		float[] error = new float[rows.length];
		for (int i = 0; i < rows.length; i++) {
			time[i] = rows[i][0];
			rate[i] = (float) rows[i][1];
			error[i] = (float) rows[i][2];
		}
		BinaryTableHDU hdu = table("RATE", new String[] {"TIME", "RATE", "ERROR"}, new Object[] {time, rate, error});
		BasicHDU<?> primary = BasicHDU.getDummyHDU();
		if (rateThreshold != null) {
			hdu.addValue("BGOPTCUT", rateThreshold, "optimal background rate threshold");
		}
		if (primaryThreshold != null) {
			primary.addValue("BGOPTCUT", primaryThreshold, "optimal background rate threshold");
		}
		writeGzip(file, primary, hdu);
	}

	/** An RGS fluxed spectrum: FLUXED table (CHANNEL, FLUX, ERROR, all real32). */
	public static void writeRgsFluxed(File file, float[][] rows) throws IOException, FitsException {
		float[][] columns = new float[3][rows.length];
		for (int i = 0; i < rows.length; i++) {
			for (int c = 0; c < 3; c++) {
				columns[c][i] = rows[i][c];
			}
		}
		writeGzip(file, table("FLUXED", new String[] {"CHANNEL", "FLUX", "ERROR"}, columns));
	}

	private static BinaryTableHDU table(String extName, String[] names, Object[] columns) throws FitsException {
		BinaryTableHDU hdu = BinaryTable.fromColumnMajor(columns).toHDU();
		for (int c = 0; c < names.length; c++) {
			hdu.setColumnName(c, names[c], null);
		}
		hdu.addValue("EXTNAME", extName, null);
		return hdu;
	}

	private static void writeGzip(File file, BinaryTableHDU hdu) throws IOException, FitsException {
		writeGzip(file, BasicHDU.getDummyHDU(), hdu);
	}

	private static void writeGzip(File file, BasicHDU<?> primary, BinaryTableHDU hdu) throws IOException, FitsException {
		try (Fits fits = new Fits();
				FitsOutputStream out = new FitsOutputStream(new GZIPOutputStream(new FileOutputStream(file)))) {
			fits.addHDU(primary);
			fits.addHDU(hdu);
			fits.write(out);
		}
	}
}
