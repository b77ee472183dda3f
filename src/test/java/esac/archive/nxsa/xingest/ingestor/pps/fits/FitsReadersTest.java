/*
 * Writes small gzip FITS files with FitsTestFiles into a temporary folder and reads them back with
 * EpicFbktFits and RgsFluxedFits. populateExtensions is called before any getter. The checks cover
 * row order, values, NaN kept as NaN, and where the EPIC threshold is read from.
 */
package esac.archive.nxsa.xingest.ingestor.pps.fits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import esac.archive.nxsa.xingest.ingestor.pps.fits.epic.EpicFbktFits;
import esac.archive.nxsa.xingest.ingestor.pps.fits.epic.ext.EpicFbktEntry;
import esac.archive.nxsa.xingest.ingestor.pps.fits.rgs.RgsFluxedFits;
import esac.archive.nxsa.xingest.ingestor.pps.fits.rgs.ext.RgsFluxedEntry;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reads gzip-compressed pipeline products back through the readers.
 */
public class FitsReadersTest {

	/**
	 * A new folder for each test, deleted after it.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readsEpicBackgroundRowsThresholdAndUndefinedValue() throws Exception {
		File file = folder.newFile("P0123456789PNS003FBKTSR0000.FTZ");
		// The threshold goes only into the RATE header; rows hold a NaN rate and a NaN error.
		FitsTestFiles.writeEpicFbkt(file, 0.75, null,
				new double[][] {{100.5, 0.25, 0.05}, {110.5, Double.NaN, 0.06}, {120.5, 1.5, Double.NaN}});

		EpicFbktFits fits = new EpicFbktFits(file);
		fits.populateExtensions();

		assertEquals(0.75, fits.getOptimThreshold(), 0);
		List<EpicFbktEntry> rows = fits.getFbktExtension().getEntrySet();
		assertEquals(3, rows.size());
		assertEquals(100.5, rows.get(0).getTime(), 0);
		// RATE and ERROR are written as float, so 0.25 matches within 1e-7; 1.5 is exact in float,
		// so it is checked with no tolerance below.
		assertEquals(0.25, rows.get(0).getRate(), 1e-7);
		assertEquals(0.05, rows.get(0).getError(), 1e-7);
		assertEquals(110.5, rows.get(1).getTime(), 0);
		assertTrue(rows.get(1).getRate().isNaN());
		assertEquals(1.5, rows.get(2).getRate(), 0);
		assertTrue(rows.get(2).getError().isNaN());
	}

	@Test
	public void thresholdIsTakenFromTheRateHeaderThenThePrimaryHeader() throws Exception {
		double[][] row = {{100.5, 0.25, 0.05}};
		File both = folder.newFile("both.FTZ");
		// Three files: the threshold in both headers, in the primary header only, and in neither.
		FitsTestFiles.writeEpicFbkt(both, 0.75, 0.5, row);
		File primary = folder.newFile("primary.FTZ");
		FitsTestFiles.writeEpicFbkt(primary, null, 0.5, row);
		File none = folder.newFile("none.FTZ");
		FitsTestFiles.writeEpicFbkt(none, null, null, row);

		assertEquals(0.75, threshold(both), 0);
		assertEquals(0.5, threshold(primary), 0);
		// With no BGOPTCUT anywhere the threshold is null, not NaN.
		assertNull(threshold(none));
	}

	private static Double threshold(File file) throws Exception {
		EpicFbktFits fits = new EpicFbktFits(file);
		fits.populateExtensions();
		return fits.getOptimThreshold();
	}

	@Test
	public void readsRgsFluxedRowsAndUndefinedValue() throws Exception {
		File file = folder.newFile("P0123456789RGX000FLUXED1003.FTZ");
		// Values are float literals on both sides, so exact comparison holds.
		FitsTestFiles.writeRgsFluxed(file, new float[][] {{6.5f, 0.002f, 0.0004f}, {7.5f, Float.NaN, Float.NaN}});

		RgsFluxedFits fits = new RgsFluxedFits(file);
		fits.populateExtensions();

		List<RgsFluxedEntry> rows = fits.getFluxedExtension().getEntrySet();
		assertEquals(2, rows.size());
		assertEquals(6.5f, rows.get(0).getChannel(), 0);
		assertEquals(0.002f, rows.get(0).getFlux(), 0);
		assertEquals(0.0004f, rows.get(0).getError(), 0);
		assertEquals(7.5f, rows.get(1).getChannel(), 0);
		assertTrue(rows.get(1).getFlux().isNaN());
		assertTrue(rows.get(1).getError().isNaN());
	}
}
