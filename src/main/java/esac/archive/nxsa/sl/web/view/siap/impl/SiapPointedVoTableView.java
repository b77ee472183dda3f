package esac.archive.nxsa.sl.web.view.siap.impl;

import esac.archive.absi.interfaces.common.resultbean.IResultBean;
import esac.archive.absi.modules.cl.aio.util.VOTABLE;
import esac.archive.absi.modules.common.resultbean.PaginationRB;
import esac.archive.absi.modules.common.resultbean.ResultBeanItem;
import esac.archive.nxsa.common.entitymodel.EObservation;
import esac.archive.nxsa.sl.web.util.ConfigProperties;
import esac.archive.nxsa.sl.web.util.geometry.GeometryUtils;

import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Handles the output of the SIAP POINTED service to the user in votable format.
 */
public class SiapPointedVoTableView extends AbstractSiapViewImpl {
	
	/**
	 * Logger
	 */ 
	private static Logger logger = Logger.getLogger(SiapPointedVoTableView.class);
	
	/**
	 * The server where the service is running
	 */
	private static final String SERVER_HOST = ConfigProperties.getProperty("server.host");
	
	/**
	 * The common string to begin the target name in the title fields
	 */
	private static final String TARGET_PREFIX_STRING = "XMM EPIC Image. Target: ";
	

	/**
     * Constructor of the class.
     *
     * @param printWriter
     *      the printWriter to supply output to the http stream
     * @param isStreamedFormat
     *      whether the output will be streamed or not streamed
     * @param resultBean
     *      the resultBean returned from the query execution
     * @param inputOidKey 
     * 		The oid key
     * @param inputIdKey
     * 		The id key
     */
	public SiapPointedVoTableView(PrintWriter printWriter, Boolean isStreamedFormat, IResultBean resultBean, 
			String inputOidKey, String inputIdKey) {
		super(printWriter, isStreamedFormat, resultBean, inputOidKey, inputIdKey);
	}
	
	/**
	 * The service description
	 */
	private static final String SIAP_POINTED_SERVICE_DESCRIPTION = "XMM-Newton SIAP Pointed Observations Service";


	

	/**
	 * Writes the result of the query to the output stream
	 * 
	 * @throws Exception 
	 *          In case an internal error occurs
	 */
	@Override
	public final void write() throws Exception {
		
		logger.debug("Into SiapVoTableView.write()");
		
		VOTABLE voTable = new VOTABLE(printWriter);
		// getPaginationRB must return a PaginationRB, otherwise this cast throws
		// ClassCastException.
		PaginationRB pagination = (PaginationRB) resultBean.getPaginationRB();
		
		// Initialize the pagination bean values
		int numberOfRecords = pagination.getCountItems();
		int numberOfPage = pagination.getPage();
		int pageSize = pagination.getPageSize();
		int lastRecord = pagination.lastElement();
		boolean firstRecord = true;
		Map<String, Object> attributes = null;
		
		// This must be done at the start
		if ((! isStreamedFormat) || (numberOfPage == 1)) {
			// In streamed mode only page 1 writes the header, and later pages continue the same
			// table. Without streaming, each call writes a complete table of its own.
			showVOTableHeader(voTable, numberOfRecords, pageSize, numberOfPage,  isStreamedFormat);
		}
		
		// If there are no records, show the rest of the header
		if (resultBean.size() == 0) {
			
			logger.debug("There are no results for this query. ResultBean is empty");
			// An empty result still gets the fields and the data start, so the table is complete
			// with zero rows.
			printVoTableFieldsAndStartOfData(voTable);
			
		// If there are results, show them!
		} else {
			
			logger.debug("There are " + resultBean.size() + " entries in the ResultBean for this query");
			// Print out the results
			while (resultBean.hasNextItem()) {
				
				// Initialization of the current item
				ResultBeanItem resultBeanItem = (ResultBeanItem)resultBean.nextItem();
				attributes = resultBeanItem.getAttributes();
			
				
				// Printing the results
				if (((! isStreamedFormat) || (numberOfPage == 1)) && firstRecord) {
					// Fields and the data start are written once, just before the first row. They
					// are written only on a call that also wrote the header.
					showVOTableFields();
					voTable.add(4);
					voTable.add(5);
					firstRecord = false;
				}
				// Every row is bracketed by add(10) and add(11). The printRecord calls between
				// them must match, one for one and in order, the fourteen FIELD elements written
				// by showVOTableFields.
				voTable.add(10);
				
				// Obs Id
				String observationId = (String) attributes.get(EObservation.getInstance().OBSERVATION_ID);
				printRecord(observationId);
				
				// RA
				Double raHours = (Double) attributes.get(EObservation.getInstance().RA_NOM);
				// RA is stored in decimal hours. At 15 degrees per hour, 2.5 h becomes 37.5
				// degrees.
				Double raDeg = GeometryUtils.convertRaInDecimalHoursToDecimalDegrees(raHours);
				// This prints at most six decimals and drops trailing zeros, e.g. 37.5 prints as
				// "37.5" and 123.4567891 as "123.456789".
				String raStr = new DecimalFormat("###.######", DecimalFormatSymbols.getInstance(Locale.US)).format(raDeg);
				printRecord(raStr);
				
				// DEC
				Double dec = (Double) attributes.get(EObservation.getInstance().DEC_NOM);
				// Double.toString is unrounded and switches to exponent form below 0.001 in
				// magnitude, e.g. 5.0E-4.
				printRecord(dec.toString());
				
				// Start and end times
				Object startTime = attributes.get(EObservation.getInstance().START_UTC);
				// A missing start, end or duration becomes an empty cell. Revolution and
				// proprietary date below are not checked, so they must be present.
				printRecord((startTime != null)?startTime.toString():"");
				Object endTime = attributes.get(EObservation.getInstance().END_UTC);
				printRecord((endTime != null)?endTime.toString():"");
				
				// Duration
				Object duration = attributes.get(EObservation.getInstance().DURATION);
				printRecord((duration != null)? duration.toString():"");
				
				// Revolution
				Object revolution = attributes.get(EObservation.getInstance().REVOLUTION);
				printRecord(revolution.toString());
				
				// Proprietary Date
				Object proprietaryEndDate = attributes.get(EObservation.getInstance().PROPRIETARY_END_DATE);
				printRecord(proprietaryEndDate.toString());
				
				// Data Link
				String dataLink =  "http://" + SERVER_HOST + "/nxsa-sl/servlet/data-action-aio?obsno=" + observationId
						+ "&name=OIMAGE&level=PPS&extension=FTZ";
				// printRecord escapes the ampersands in this link, so the output holds &amp; and
				// XML readers restore the plain link. The observation id is inserted without URL
				// encoding.
				printRecord(dataLink);
				
				// Target name
				Object targetName = attributes.get(EObservation.getInstance().TARGET);
				// Concatenation turns a null target into the text "null" rather than failing.
				printRecord(TARGET_PREFIX_STRING + targetName);
				
				// Naxes
				printRecord("2");
				// All the following header values are constants
				// Naxis
				printRecord("650 650");
				// Scale
				printRecord("-1.11111111111111E-03 1.11111111111111E-03");
				// Format
				printRecord("image/fits");
				
				voTable.add(11);
			}
		}
		
		// The footer closes the table when output is not streamed, or when this page's last
		// element is at or beyond the total count. For example, with 45 records only a page whose
		// last element is 45 or more closes it.
		if ((! isStreamedFormat) || (lastRecord >= numberOfRecords)) {
			showVOTableFooter(voTable);
		}
	}
	

	/**
	 * Shows the VOTABLE fields and the DATA tag start 
	 * 
	 * @param voTable
	 *          The voTable to use to write the result
	 *            
	 * @throws Exception
	 *              If a problem occurs when showing the VOTABLE fields or start data
	 */
	private void printVoTableFieldsAndStartOfData(VOTABLE voTable) 
	throws Exception {
		showVOTableFields();
		voTable.add(4);
		voTable.add(5);
	}
	
	/**
	 * Adds one record to the output stream. All the necessary encoding for valid VOTABLE is implemented here
	 * 
	 * @param value 
	 *          The value to add to the stream
	 */
	private void printRecord(String value) {
		
		// A null value throws NullPointerException from replace. This is why optional attributes
		// are turned into an empty string before this call.
		StringBuffer record = new StringBuffer();
		
		// Encode the string, ampersands first so that the entities added below are kept intact
		value = value.replace("&", "&amp;");
		value = value.replace("\"", "&quot;");
		value = value.replace("'", "&apos;");
		value = value.replace("<", "&lt;");
		value = value.replace(">", "&gt;");
		
		// Add the record to the buffer
		record.append("<TD>");
		record.append(value);
		record.append("</TD>");
		
		// Print out the record to the buffer
		printWriter.print(record);
	}
	
	/**
	 * Writes the first block of the VOTABLE to the http stream
	 *  
	 * @param voTable
	 *          The VOTABLE representation to use to build the provenance section of the VOTABLE
	 * @param numberOfRecords
	 *          The number of records matched by the query
	 * @param pageSize
	 *          The size of the each of the page sets that will be supplied
	 * @param numberOfPage
	 *          The specific number of the page, which starts at 1
	 * @param streamedFormat
	 *          Whether the format is streamed or not
	 *            
	 * @throws Exception
	 *              If a problem occurs writing to the votable
	 * 
	 */
	private void showVOTableHeader(VOTABLE voTable, int numberOfRecords, int pageSize, int numberOfPage, boolean streamedFormat)
	throws Exception {
		
		// Write the boilerplate of the VOTABLE version etc
		writeVOTableVersion(voTable);
		
		// Write the description and info (changed if being called from streamed format)
		String description = SIAP_POINTED_SERVICE_DESCRIPTION;
		if (! streamedFormat) {
			// The counts are added only when not streamed. A streamed header is written once, with
			// page 1, so page-specific numbers would not describe the whole stream.
			description += "\nTotal number of records:\t" + numberOfRecords + "\nPage Size:\t" + pageSize + "\nPage number:\t" + numberOfPage;
		}
		voTable.DESCRIPTION(description);
		voTable.INFO("QUERY_STATUS", "OK");
		
		// Write the resource
		voTable.add(8);
	}
	
	/**
	 * Writes the end of the VOTABLE.
	 * 
	 * @param voTable
	 *          The voTable to use to write the result
	 *            
	 * @throws Exception
	 *              If there is a problem writing data to the voTable
	 */
	private void showVOTableFooter(VOTABLE voTable) throws Exception {
		// This closing sequence is shared by write, writeError and writeMetadataInfo, so a change
		// here alters all three outputs.
		voTable.add(20);
		voTable.add(19);
		voTable.add(9);
		voTable.add(3);
		voTable.add(1);
	}
	
	
	/**
	 * Writes the mapping of the fields in the database with the ucds of the votable file
	 *            
	 * @throws Exception
	 *              If there was a problem writing the fields to the VOTABLE
	 */
	private void showVOTableFields() throws Exception {
		
		// Write out the fields
		String record = "<FIELD name=\"OBSID\" ucd=\"OBS_ID\" datatype=\"char\" arraysize=\"*\"/>" +
		"<FIELD name=\"RA\" ucd=\"POS_EQ_RA_MAIN\" datatype=\"double\"/>" +
		"<FIELD name=\"DEC\" ucd=\"POS_EQ_DEC_MAIN\" datatype=\"double\"/>" +
		"<FIELD name=\"START_TIME\" ucd=\"VOX:OBS_START_TIME\" datatype=\"char\" arraysize=\"*\"/>" +
		"<FIELD name=\"END_TIME\" ucd=\"VOX:OBS_END_TIME\" datatype=\"char\" arraysize=\"*\"/>" +
		"<FIELD name=\"DURATION\" ucd=\"VOX:OBS_DURATION\" datatype=\"double\"/>" +
		"<FIELD name=\"REVOLUTION_NUMBER\" ucd=\"VOX:REVOLUTION_NUMBER\" datatype=\"int\"/>" +
		"<FIELD name=\"PROPRIETARY_DATE\" ucd=\"VOX:PROPRIETARY_DATE\" datatype=\"char\" arraysize=\"*\"/>" +
		"<FIELD name=\"DATA_LINK\" ucd=\"VOX:Image_AccessReference\" datatype=\"char\" arraysize=\"*\"/>" +
		"<FIELD name=\"TARGET_NAME\" ucd=\"VOX:Image_Title\" datatype=\"char\" arraysize=\"*\"/>" +
		"<FIELD name=\"NAXES\" ucd=\"VOX:Image_Naxes\" datatype=\"int\"/>" +
		"<FIELD name=\"NAXIS\" ucd=\"VOX:Image_Naxis\" datatype=\"int\" arraysize=\"*\"/>" +
		"<FIELD name=\"SCALE\" ucd=\"VOX:Image_Scale\" datatype=\"double\" arraysize=\"*\"/>" +
		"<FIELD name=\"FORMAT\" ucd=\"VOX:Image_Format\" datatype=\"char\" arraysize=\"*\"/> ";
		
		// The fields are written raw, without escaping, and the trailing space after the last
		// FIELD is part of the output. write() relies on this column order.
		printWriter.print(record);
		
	}

	
	/**
	 * Writes out a message informing the user that the query contained an error.
	 * 
	 * @param errMsg
	 *          The message to display to the user
	 * 
	 * @throws Exception 
	 * 			Exception thrown if there is a problem writing to the VOTABLE
	 */
	@Override
	public void writeError(String errMsg) throws Exception {
		logger.debug("Into writeError()");
		
		// This always writes a full table with header, fields and footer but no rows, regardless
		// of isStreamedFormat and pagination.
		VOTABLE voTable = new VOTABLE(printWriter);
		showVOTableErrorHeader(voTable, errMsg);
		showVOTableFields();
		voTable.add(4);
		
		// End of file
		voTable.add(5);
		showVOTableFooter(voTable);
	}
	
	
	/**
	 * Writes out the header of the VOTABLE, in the case that an error message is required.
	 * @param voTable
	 *          The voTable to use to write the result
	 * @param errMsg
	 *          The message to display in the INFO section of the voTable
	 *            
	 * @throws Exception
	 *              If there was a problem writing to the VOTABLE
	 */
	private void showVOTableErrorHeader(VOTABLE voTable, String errMsg) throws Exception {
		writeVOTableVersion(voTable);
		voTable.DESCRIPTION(SIAP_POINTED_SERVICE_DESCRIPTION);
		voTable.INFO("QUERY_STATUS", "ERROR", errMsg);
		// RESOURCE
		voTable.add(8);
	}
	
	
	/**
	 * Writes out the query information into the VOTABLE form metadata
	 * 
	 * @throws Exception 
	 * 			Exception thrown if there is a problem writing to the VOTABLE
	 */
	@Override
	public void writeMetadataInfo() throws Exception {
		logger.debug("Into writeMetadataInfo()");
		
		VOTABLE voTable = new VOTABLE(printWriter);

		// Header
		writeVOTableVersion(voTable);
		voTable.DESCRIPTION(SIAP_POINTED_SERVICE_DESCRIPTION);
		
		// Input parameters
		writeInputParams(voTable);
		
		// The input PARAMs are written before add(8), which write() calls straight after the INFO.
		voTable.add(8);
		/// End of the input parameters
		
		// Fields
		showVOTableFields();
		voTable.add(4);
		
		// End of file
		voTable.add(5);
		showVOTableFooter(voTable);
	}
}
