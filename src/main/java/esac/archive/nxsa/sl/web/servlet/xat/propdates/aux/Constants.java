/*
 * Shared string constants: the working directory, read from configuration when the class loads,
 * plus proposal type names and the one-letter ingest queue type codes.
 */
package esac.archive.nxsa.sl.web.servlet.xat.propdates.aux;

import esac.archive.nxsa.sl.web.util.ConfigProperties;

public class Constants {

	public static final String WORKING_DIR = ConfigProperties.getProperty("working.dir");

	public static final String PROPOSAL_TYPE_CALIBRATION = "Calibration";
	public static final String PROPOSAL_TYPE_TOO = "TOO";
	public static final String PROPOSAL_TYPE_INT_CALIBRATION = "Int Calibration";
	public static final String PROPOSAL_TYPE_ENGINEERING = "Engineering";
	
	/**
	 * These codes are compared against the ingest queue TYPE column.
	 */
	public static final String INGEST_QUEUE_TYPE_ODF = "O";
	public static final String INGEST_QUEUE_TYPE_PPS = "P";
}
