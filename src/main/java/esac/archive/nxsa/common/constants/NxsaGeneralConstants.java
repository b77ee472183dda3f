package esac.archive.nxsa.common.constants;

import java.util.Date;

/**
 * General constants of the NXSA archive
 */
public final class NxsaGeneralConstants {

	/** Triple DES key (24 bytes) of the texts exchanged encrypted with the web client */
	public static final byte[] NXSA_TRIPLE_DES_CIPHER_KEY = {
		0x27, (byte) 0xCC, (byte) 0xF9, 0x2E, (byte) 0x89, (byte) 0xAF, (byte) 0xB7, (byte) 0xE0,
		0x39, 0x77, 0x65, 0x74, 0x60, (byte) 0x89, 0x07, (byte) 0xC5,
		0x1C, (byte) 0x86, 0x5C, (byte) 0xA2, (byte) 0xE4, (byte) 0x85, 0x70, 0x64 };

	/** Proprietary end date of an observation whose real date is not set yet: 2100-01-01 00:00:00 UTC */
	public static final Date DEFAULT_PROPRIETARY_END_DATE = new Date(4102444800000L);

	private NxsaGeneralConstants() {
	}
}
