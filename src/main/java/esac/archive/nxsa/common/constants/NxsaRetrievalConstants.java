package esac.archive.nxsa.common.constants;

/**
 * Constants of the data retrieval
 */
public final class NxsaRetrievalConstants {

	/** How the instruments of an instrument configuration search are combined */
	public enum InstrumentCombination { AND, OR }

	/** Products of a slew exposure: the images and exposure maps of bands 6, 7 and 8 */
	public enum SlewExposureProductType { IMAGE_6, IMAGE_7, IMAGE_8, EXPMAP6, EXPMAP7, EXPMAP8 }

	private NxsaRetrievalConstants() {
	}
}
