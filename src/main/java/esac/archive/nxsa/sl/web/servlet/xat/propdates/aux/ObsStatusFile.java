/*
 * Parses a fixed-column observation status text file into a static map from OTAC ID to status
 * entries, and answers lookups by OTAC ID and the file's modification time. loadFile must run
 * before any lookup finds anything. It clears the map, feeds each non-blank line to
 * processObservationStatusEntry and, after logging, rethrows any IOException. All state is static,
 * so every caller sees the map built by the most recent load.
 */
package esac.archive.nxsa.sl.web.servlet.xat.propdates.aux;

import esac.archive.nxsa.sl.web.servlet.xat.propdates.model.ObservationStatus;
import esac.archive.nxsa.sl.web.util.ConfigProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ObsStatusFile {
	
	private static final String OBS_STATUS_FILE_PATH = ConfigProperties.getProperty("xat.obs.status.file.path");
	
	/**
	 * Keyed by OTAC ID in sorted order; lines sharing an OTAC ID accumulate in file order in one
	 * list.
	 */
	private static Map<String, List<ObservationStatus>> observationStatusEntryMap = new TreeMap<String, List<ObservationStatus>>();
	
	private static Logger logger = Logger.getLogger(ObsStatusFile.class);
	
	/**
	 * The path is resolved once, at class load, from configuration.
	 */
	private static File obsStatusFile = new File(OBS_STATUS_FILE_PATH);


	public static void loadFile() throws IOException {

		// If reading fails partway, the map keeps only the entries read before the failure.
		observationStatusEntryMap.clear(); //reinitializering map!!!

		try {
			logger.log(Level.INFO, "Loading observations status file from: " + obsStatusFile);
			
			BufferedReader in = new BufferedReader(new FileReader(obsStatusFile));
			String line;

			try {
				while ((line = in.readLine()) != null) {
					if (line.trim().length() > 0)  {
						processObservationStatusEntry(line);
					}
				}
			} finally {
				in.close();
			}
			logger.log(Level.INFO, "Map loaded -> " + observationStatusEntryMap);
		} catch (IOException e) {
			logger.log(Level.ERROR, "Exception loading ObservationStatusFile", e);
			throw e;
		}
	}

	private static void processObservationStatusEntry(String line) {
		
		// characters 2-4 hold the observation number, 4-10 the proposal id (blanks padded with zeros)
		String obsNo = line.substring(2, 4).replace(' ', '0');
		// A non-blank line shorter than 10 characters makes substring throw
		// StringIndexOutOfBoundsException, which the IOException handler does not catch.
		String propID = line.substring(4, 10).replace(' ', '0');

		// The entry counts as a success only when "/ success" appears somewhere on the line.
		boolean success = line.indexOf("/ success") >= 0;
		// Example: obsNo "05" and propID "012345" give "0123450501", the 10-character form that
		// createObservationQueryBeanByOtacId accepts.
		String otacID = propID + obsNo + "01";

		ObservationStatus obsStatusEntry = new ObservationStatus();
		obsStatusEntry.setPropID(propID);
		obsStatusEntry.setOtacID(otacID);
		obsStatusEntry.setSuccess(success);

		List<ObservationStatus> observationStatusList = observationStatusEntryMap.get(otacID);
		
		if (observationStatusList != null) {
			observationStatusList.add(obsStatusEntry);
		} else {
			observationStatusList = new ArrayList<ObservationStatus>();
			observationStatusList.add(obsStatusEntry);			
			observationStatusEntryMap.put(otacID, observationStatusList);
		}
	}
	
	/**
	 * Returns null for an OTAC ID never loaded, otherwise the stored list itself.
	 */
	public static List<ObservationStatus> getObservationStatusEntriesByOtacId(String otacID) {
		return observationStatusEntryMap.get(otacID);
	}
	
	public static Date getObsStatusFileDate() {
		// File.lastModified gives 0 when the file is missing, so this becomes the epoch date.
		return new Date(obsStatusFile.lastModified());
	}
}
