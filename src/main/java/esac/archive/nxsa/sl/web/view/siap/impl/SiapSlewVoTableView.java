package esac.archive.nxsa.sl.web.view.siap.impl;

import esac.archive.absi.interfaces.common.resultbean.IResultBean;
import esac.archive.absi.modules.cl.aio.util.VOTABLE;
import esac.archive.absi.modules.common.resultbean.PaginationRB;
import esac.archive.absi.modules.common.resultbean.ResultBeanItem;
import esac.archive.nxsa.common.constants.NxsaRetrievalConstants;
import esac.archive.nxsa.common.entitymodel.ESlewExposure;
import esac.archive.nxsa.common.entitymodel.ESlewObservation;
import esac.archive.nxsa.sl.web.util.ConfigProperties;
import esac.archive.nxsa.sl.web.util.geometry.GeometryUtils;

import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Handles the output of the SIAP Slew service to the user in votable format.
 */
public class SiapSlewVoTableView extends AbstractSiapViewImpl {
	
	/**
	 * Logger
	 */ 
	private static Logger logger = Logger.getLogger(SiapSlewVoTableView.class);
	
	/**
	 * The server where the service is running. To complete the data links for the store products.
	 */
	private static final String SERVER_HOST = ConfigProperties.getProperty("server.host");
	
	
	/**
     * Constructor of the class.
     *
     * @param printWriter
     *      	 the printWriter to supply output to the http stream
     * @param isStreamedFormat
     *      	 whether the output will be streamed or not streamed
     * @param resultBean
     *      	 the resultBean returned from the query execution
     * @param inputOidKey 
     * 				The oid key
     * @param inputIdKey
     * 			 	The id key
     */
	public SiapSlewVoTableView(PrintWriter printWriter, Boolean isStreamedFormat, IResultBean resultBean, 
			String inputOidKey, String inputIdKey) {
		super(printWriter, isStreamedFormat, resultBean, inputOidKey, inputIdKey);
	}
	
	/**
	 * The service description
	 */
	private static final String SIAP_SLEW_SERVICE_DESCRIPTION = "XMM-Newton SIAP Slew Observations Service";
	
	/**
	 * The number of products for each slew exposure in the db  
	 */
	private static final int NUM_PRODUCTS_FOR_EACH_SLEW_EXP = 6;


	/**
	 * Writes the result of the query to the output stream
	 * @throws Exception 
	 * 				In case an internal error occurs
	 */
	@Override
	public final void write() throws Exception {
		
		logger.debug("Into SiapVoTableView.write()");
		
		VOTABLE voTable = new VOTABLE(printWriter);
		
		// The pagination details from the resultBean
		PaginationRB pagination = (PaginationRB) resultBean.getPaginationRB();
		// Initialize the information based on the resultBean pagination
		int numberOfRecords = pagination.getCountItems();
		int numberOfPage = pagination.getPage();
		int pageSize = pagination.getPageSize();
		int lastRecord = pagination.lastElement();
		// Both values count exposure items, not output rows. One item yields
		// NUM_PRODUCTS_FOR_EACH_SLEW_EXP rows.
		logger.debug("lastRecord = " + lastRecord + ", numberOfRecords = " + numberOfRecords);
		
		boolean firstRecord = true;
		Map<String, Object> attributes = null;
		
		// In streamed mode only page 1 writes the header. Without streaming, each call writes a
		// complete table.
		if ((! isStreamedFormat) || (numberOfPage == 1)) {
			// This must be done at the start
			showVOTableHeader(voTable, numberOfRecords, pageSize, numberOfPage,  isStreamedFormat);
		}
		
		// If there are no records, show the rest of the header
		if (resultBean.size() == 0) {
			
			logger.debug("There are no results for this query. ResultBean is empty");
			// An empty result still writes the fields and the data start, so the table is complete
			// with zero rows.
			printVoTableFieldsAndStartOfData(voTable);
			
		// If there are results, show them!
		} else {
			
			logger.debug("There are " + resultBean.size() + " entries in the ResultBean for this query");
			// Print out the results
			while (resultBean.hasNextItem()) {
					
				// Initialization of the current item
				ResultBeanItem resultBeanItem = (ResultBeanItem)resultBean.nextItem();
				
				// The attributes are read once per exposure and repeated in all six rows.
				attributes = resultBeanItem.getAttributes();
					
				// Common values for this slew exposure 
				String slewObservationId = (String) attributes.get(ESlewObservation.getInstance().SLEW_OBSERVATION_ID);
				String slewExposureId = (String) attributes.get(ESlewExposure.getInstance().SLEW_EXPOSURE_ID);
				// RA
				Double raHours = (Double) attributes.get(ESlewExposure.getInstance().RA);
				// DEC
				Double dec = (Double) attributes.get(ESlewExposure.getInstance().DEC);
				// Start and end times
				Object startTime = attributes.get(ESlewExposure.getInstance().START_UTC);
				// Start, end and revolution are later printed without a null check, so every
				// exposure must carry them.
				Object endTime = attributes.get(ESlewExposure.getInstance().END_UTC);
				// Revolution
				Object revolution = attributes.get(ESlewObservation.getInstance().REVOLUTION);
				// Array dimensions
				Integer naxis = (Integer) attributes.get(ESlewExposure.getInstance().NAXIS);
				// These casts require Integer attributes; another numeric type throws
				// ClassCastException. A null value fails at toString when printed.
				Integer naxis1 = (Integer) attributes.get(ESlewExposure.getInstance().NAXIS1);
				Integer naxis2 = (Integer) attributes.get(ESlewExposure.getInstance().NAXIS2);
				
				// There are images for EACH product type, so we repeat info for ALL the above and build the url, etc AND write out a line for each product type that the scan has for that slew exposure
				for (int i = 1; i <= NUM_PRODUCTS_FOR_EACH_SLEW_EXP; i++) {
					
					// Create a link for the product based on the current result
					// For each band, two separate images (one for IMAGE and one for EXPOSURE) need to be written
					NxsaRetrievalConstants.SlewExposureProductType productType = null;
					// Each exposure item expands into six rows, one per product type. Adding a
					// type means changing NUM_PRODUCTS_FOR_EACH_SLEW_EXP, this chain and both
					// switches below. An index left unmapped keeps productType null, and a switch
					// on a null enum throws NullPointerException.
					if (i == 1) {
						productType = NxsaRetrievalConstants.SlewExposureProductType.IMAGE_6;
					} else if (i == 2) {
						productType = NxsaRetrievalConstants.SlewExposureProductType.IMAGE_7;
					} else if (i == 3) {
						productType = NxsaRetrievalConstants.SlewExposureProductType.IMAGE_8;
					} else if (i == 4) {
						productType = NxsaRetrievalConstants.SlewExposureProductType.EXPMAP6;
					} else if (i == 5) {
						productType = NxsaRetrievalConstants.SlewExposureProductType.EXPMAP7;
					} else if (i == 6) {
						productType = NxsaRetrievalConstants.SlewExposureProductType.EXPMAP8;
					}
					
					// Fields and the data start are written once, before the first row, and only
					// on a call that also wrote the header.
					if (((! isStreamedFormat) || (numberOfPage == 1)) && firstRecord) {
						printVoTableFieldsAndStartOfData(voTable);
						firstRecord = false;
					}
					// Each row is bracketed by add(10) and add(11). The sixteen printRecord calls
					// in between must follow the FIELD order of showVOTableFields, with the two
					// NAXIS sizes counting as one cell.
					voTable.add(10);
					
					// Reference
					String reference =  "http://" + SERVER_HOST + "/nxsa-sl/servlet/data-action?SLEW_OBSERVATION_ID="
							+ slewObservationId + "&SLEW_EXPOSURE_ID=" + slewExposureId
							+ "&LEVEL=SLEW_EXP_SINGLE_PRODUCT&SLEW_EXP_PRODUCT_TYPE=" + productType;
					
					// printRecord escapes the ampersands of this link to &amp;. The ids and
					// productType are inserted without URL encoding.
					printRecord(reference);
					// Format
					printRecord("image/fits");
					String fileType = null;
					// IMAGE_n products are labelled IMAGE and EXPMAPn products EXPOSURE.
					switch (productType) {
						case IMAGE_6:
						case IMAGE_7:
						case IMAGE_8: fileType = "IMAGE";
									  break;
						case EXPMAP6:
						case EXPMAP7:
						case EXPMAP8: fileType = "EXPOSURE";
									  break;
						default: break;
					}
					printRecord(fileType);
					// Title
					printRecord("Slew Image for observation ID " + slewObservationId);
					// Obs Id
					printRecord(slewObservationId);
					// Exp Id
					printRecord(slewExposureId);
					// RA
					Double raDeg = GeometryUtils.convertRaInDecimalHoursToDecimalDegrees(raHours);
					// The same conversion repeats for each of the six rows. At 15 degrees per
					// hour, 2.5 h gives 37.5, printed with at most six decimals.
					String raStr = new DecimalFormat("###.######", DecimalFormatSymbols.getInstance(Locale.US)).format(raDeg);
					printRecord(raStr);
					// DEC
					printRecord(dec.toString());
					// Start and end times
					printRecord(startTime.toString());
					printRecord(endTime.toString());
					// Revolution
					printRecord(revolution.toString());
					// BP_LoLimit and BP_HiLimit
					String loLimit = null;
					String hiLimit = null;
					// Limits per band: 6 gives 0.2 to 2.0, 7 gives 2.0 to 12.0, and 8 spans 0.2 to
					// 12.0, covering both others. The image and exposure map of one band share the
					// same limits.
					switch (productType) {
						case IMAGE_6:
						case EXPMAP6: loLimit = "0.2";
									  hiLimit = "2.0";
									  break;
						case IMAGE_7:
						case EXPMAP7: loLimit = "2.0";
									  hiLimit = "12.0";
									  break;
						case IMAGE_8:
						case EXPMAP8: loLimit = "0.2";
									  hiLimit = "12.0";
									  break;
						default: break;
					}
					printRecord(loLimit);
					printRecord(hiLimit);
					// Array dimensions
					printRecord(naxis.toString());
					// Two sizes share one cell, separated by a space, e.g. 512 and 256 give "512
					// 256", matching arraysize="*".
					printRecord(naxis1.toString() + " " + naxis2.toString());
					// Scale
					printRecord("-1.13888888888889E-03 -1.13888888888889E-03");
					
					voTable.add(11);
					
				}
			}
		}
		
		// This test compares exposure counts, so it is unaffected by the six-fold row expansion.
		if ((! isStreamedFormat) || (lastRecord >= numberOfRecords)) {
			showVOTableFooter(voTable);
		}
	}
	

	/**
	 * Shows the VOTABLE fields and the DATA tag start 
	 * 
	 * @param voTable
	 * 				The VOTABLE to print to
	 * @throws Exception 
	 * 				if a problem occurs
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
		
		// A null value throws NullPointerException from replace. fileType, loLimit and hiLimit are
		// non-null only because the switches handle every product type.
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
	private void showVOTableHeader(VOTABLE voTable, int numberOfRecords, int pageSize, int numberOfPage, 
	boolean streamedFormat) throws Exception {
		
		// Write the boilerplate of the VOTABLE version etc
		writeVOTableVersion(voTable);
		
		// Write the description and info (changed if being called from streamed format)
		String description = SIAP_SLEW_SERVICE_DESCRIPTION;
		if (! streamedFormat) {
			// The total is given in rows, not exposures: 12 exposures at six products each report
			// 72. Page size and page number stay in exposure units.
			description += "\nTotal number of records:\t" + numberOfRecords * NUM_PRODUCTS_FOR_EACH_SLEW_EXP + "\nPage Size:\t" + pageSize + "\nPage number:\t" + numberOfPage;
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
		// This sequence is shared by write, writeError and writeMetadataInfo, so a change here
		// alters all three outputs.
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
		String record = "<FIELD name=\"Reference\" ucd=\"VOX:Image_AccessReference\" datatype=\"char\" arraysize=\"*\" utype=\"sia:Access.Reference\"/>" +
		"<FIELD name=\"Format\" ucd=\"VOX:Image_Format\" datatype=\"char\" arraysize=\"*\" utype=\"sia:Access.Format\"/>" +
		"<FIELD name=\"FileType\" ucd=\"VOX:Image_FileType\" datatype=\"char\" arraysize=\"*\" utype=\"sia:Access.Type\"/>" +
		"<FIELD name=\"Title\" ucd=\"VOX:Image_Title\" datatype=\"char\" arraysize=\"*\"/>" +
		"<FIELD name=\"OBSID\" ucd=\"OBS_ID\" datatype=\"char\" arraysize=\"*\"/>"+
		"<FIELD name=\"EXPID\" ucd=\"EXP_ID\" datatype=\"char\" arraysize=\"*\"/>"+
		"<FIELD name=\"RA\" ucd=\"POS_EQ_RA_MAIN\" datatype=\"double\"/>" +
		"<FIELD name=\"DEC\" ucd=\"POS_EQ_DEC_MAIN\" datatype=\"double\"/>" +
		"<FIELD name=\"START_TIME\" ucd=\"VOX:OBS_START_TIME\" datatype=\"char\" arraysize=\"*\"/>" +
		"<FIELD name=\"END_TIME\" ucd=\"VOX:OBS_END_TIME\" datatype=\"char\" arraysize=\"*\"/>" +
		"<FIELD name=\"REVOLUTION_NUMBER\" ucd=\"VOX:REVOLUTION_NUMBER\" datatype=\"int\"/>" +
		"<FIELD name=\"BP_LoLimit\" ucd=\"VOX:BandPass_LoLimit\" datatype=\"double\" utype=\"sia:DataID.Bandpass.LoLimit\"/>" +
		"<FIELD name=\"BP_HiLimit\" ucd=\"VOX:BandPass_HiLimit\" datatype=\"double\" utype=\"sia:DataID.Bandpass.HiLimit\"/>" +
		"<FIELD name=\"NAXES\" ucd=\"VOX:Image_Naxes\" datatype=\"int\"/>" +
		"<FIELD name=\"NAXIS\" ucd=\"VOX:Image_Naxis\" datatype=\"int\" arraysize=\"*\" />" +
		"<FIELD name=\"SCALE\" ucd=\"VOX:Image_Scale\" datatype=\"double\" arraysize=\"*\"/>";
		
		// The fields are written raw, without escaping. write() relies on this column order.
		printWriter.print(record);
		
	}

	/**
	 * Writes out a message informing the user that the query contained an error.
	 * 
	 * @param errMsg
	 *          The message to display to the user
	 * 
	 * @throws Exception 
	 * 			    Thrown if there is a problem writing to the VOTABLE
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
		voTable.DESCRIPTION(SIAP_SLEW_SERVICE_DESCRIPTION);
		voTable.INFO("QUERY_STATUS", "ERROR", errMsg);
		// RESOURCE
		voTable.add(8);
	}
	
	/**
	 * Writes out the query information into the VOTABLE form metadata
	 * 
	 * @throws Exception 
	 * 				Exception thrown if there is a problem writing to the VOTABLE
	 */
	@Override
	public void writeMetadataInfo() throws Exception {
		logger.debug("Into writeMetadataInfo()");
		
		VOTABLE voTable = new VOTABLE(printWriter);

		// Header
		writeVOTableVersion(voTable);
		voTable.DESCRIPTION(SIAP_SLEW_SERVICE_DESCRIPTION);
		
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
