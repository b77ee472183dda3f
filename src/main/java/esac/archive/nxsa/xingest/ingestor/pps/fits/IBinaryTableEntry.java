package esac.archive.nxsa.xingest.ingestor.pps.fits;

/**
 * One row of a binary table extension of a pipeline (PPS) FITS product.
 */
public interface IBinaryTableEntry {
}
