package esac.archive.nxsa.sl.web.view.metadata.impl;

import esac.archive.absi.interfaces.common.entitymodel.Attribute;
import esac.archive.absi.interfaces.common.entitymodel.EntityFunction;
import esac.archive.absi.interfaces.common.resultbean.IResultBean;
import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.modules.cl.aio.util.EnvironmentDefs;
import esac.archive.absi.modules.cl.aio.util.VOTABLE;
import esac.archive.absi.modules.common.querybean.FunctionItem;
import esac.archive.absi.modules.common.resultbean.PaginationRB;
import esac.archive.absi.modules.common.resultbean.ResultBeanItem;

import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Write HTML request
 */
public class HtmlView extends AbstractMetadataViewImpl {
	private static Logger logger = Logger.getLogger(HtmlView.class);

	public HtmlView(PrintWriter inputPrintWriter,
			IResultBean inputResultBean , 
			String inputOidKey,
			String inputIdKey, 
			UserTO inputUserTO, 
			Hashtable<String, String[]> inputExtraFields) {
		super(inputPrintWriter, inputResultBean,inputOidKey, inputIdKey, inputUserTO,inputExtraFields);
	}

	/**
	 * Write the data model as a VOTABLE
	 * 
	 * @throws Exception
	 */
	@Override
	public final void write() throws Exception {
		logger.debug("Into VOTableView.write()");
		// The VOTABLE writer and the row cells printed below share printWriter, so the order of
		// these calls and prints is the order of the output.
		VOTABLE voTable = new VOTABLE(printWriter);
		PaginationRB pagination = (PaginationRB) resultBean.getPaginationRB();
		int numberOfRecords = pagination.getCountItems();
		int numberOfPage= pagination.getPage();
		int pageSize = pagination.getPageSize();
		// Compared with numberOfRecords at the end to decide whether this page closes the
		// document.
		int lastRecord = pagination.lastElement();
		// Counts rows on this page from 1. It is only used to write the field list before the
		// first row.
		int index = 1;
		Map<String, Object> attributes = null;
		// Show HEADER ONLY when it is not streamed or when it is the first
		// page to show
		if (!streamedFormat || numberOfPage == 1 ){
			showVOTableHeader(
					voTable,
					numberOfRecords,
					pageSize,
					numberOfPage,
					streamedFormat);
		}
		while (resultBean.hasNextItem()) {
			ResultBeanItem resultBeanItem = (ResultBeanItem) resultBean
					.nextItem();
			/**
			 * Get the attributes of a record
			 */
			attributes = resultBeanItem.getAttributes();
			// Show STANDARD HEADER ONLY when it is the first record and when it
			// is not streamed or when it is the first page
			if (!streamedFormat || numberOfPage == 1 ) {
				// Fields are taken from the first row's attribute keys, so every row is expected
				// to have the same keys in the same order. A page with no rows writes no fields.
				if ( index ==  1 ){
					showVOTableFields(attributes);
					voTable.add(4);
					voTable.add(5);
				}
			}
			/**
			 * Write a table-row
			 */
			StringBuffer record = new StringBuffer();
			String reference = "";
			String oid = "";
			Map<String, Object> postcardPatternValues = new Hashtable<String, Object>();
			Map<String, Object> detailsPatternValues = new Hashtable<String, Object>();
			Map<String, Object> retrievePatternValues = new Hashtable<String, Object>();
			/**
			 * Write the table-row
			 */
			voTable.add(10);
			/**
			 * Write each attribute
			 */
			Iterator it = attributes.keySet().iterator();
			while (it.hasNext()) {
				Object key = it.next();
				Object obj = attributes.get(key);
				// A null attribute is written as the text "null value" in the cell.
				String value = new String("null value");
				if (obj != null) {					
					value = obj.toString();
				}
				record.append("<TD>");
				record.append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
				record.append("</TD>");
				// A function column (e.g. a computed distance) fills no link pattern.
				if (!(key instanceof Attribute)) {
					continue;
				}
				Attribute att = (Attribute) key;
				/**
				 * Save value if the attribute is cited in any of the patterns of
				 * URL services
				 */
				if (showRetrieve && retrievePatterns.contains(att.getCompleteName())){
					// The stored value is the same text as the cell, so a null attribute puts
					// "null value" into the URL.
					retrievePatternValues.put(att.getCompleteName(), value);
				}
				if (showPostcard && postcardPatterns.contains(att.getCompleteName())){
					postcardPatternValues.put(att.getCompleteName(), value);
				}
				if (showDetails && detailsPatterns.contains(att.getCompleteName())){
					detailsPatternValues.put(att.getCompleteName(), value);
				}
			}
			/**
			 * For each service selected, we show the corresponding reference
			 * using the new values of retrievePatternValues
			 */
			if (showRetrieve) {
				// Each link is the server URL followed by the pattern URL, with @name@
				// placeholders filled from this row.
				reference = ViewUtils.replace(retrieveURL, retrievePatterns, retrievePatternValues);
				voTable.add(12);
				voTable.ACREF(EnvironmentDefs.getPRODSERVERURL() + reference);
				voTable.add(13);
			}
			if (showPostcard) {
				reference = ViewUtils.replace(postcardURL, postcardPatterns, postcardPatternValues);
				voTable.add(12);
				voTable.ACREF(EnvironmentDefs.getPRODSERVERURL() + reference);
				voTable.add(13);
			}
			if (showDetails) {
				reference = ViewUtils.replace(detailsURL, detailsPatterns, detailsPatternValues);
				voTable.add(12);
					voTable.ACREF(EnvironmentDefs.getPRODSERVERURL() + reference);			
				voTable.add(13);
			}			
			/**
			 * End of table row
			 */
			printWriter.print(record);
			voTable.add(11);
			/**
			 * Increase counter for index
			 */
			index ++;
		}
		
		// Show END ONLY when it is not streamed or when it is last record
		if ( !streamedFormat || lastRecord >= numberOfRecords ){
			showVOTableFooter(voTable);
		}
	}

	/**
	 * Write values of a VOTABLE header
	 * @param voTable
	 * @param streamedFormat
	 * @param numberOfPage 
	 * @param pageSize 
	 * @param numberOfRecords 
	 * @throws Exception
	 */
	private void showVOTableHeader(
			VOTABLE voTable,
			int numberOfRecords,
			int pageSize,
			int numberOfPage,
			boolean streamedFormat) throws Exception {
		voTable.DTD();
		voTable.add(0, "version=\"1.1\"");
		voTable.add(2, "type=\"results\"");
		String description = "NXSA Metadata Query Service";
		// Totals and page number are left out in streamed output, because this header is written
		// once for page 1 only.
		if (!streamedFormat)
			description += "\nTotal number of records:\t"+numberOfRecords+
			"\nPage Size:\t"+pageSize+
			"\nPage number:\t"+numberOfPage;
		voTable.DESCRIPTION(description);
		voTable.INFO("QUERY_STATUS","OK");
		voTable.add(8);
	}

	/**
	 * Write values of a VOTABLE footer
	 * @param voTable
	 * @throws Exception
	 */
	private void showVOTableFooter(VOTABLE voTable) throws Exception {
			voTable.add(20);
			voTable.add(19);
		voTable.add(9);
		voTable.add(3);
		voTable.add(1);				
	}
	
	/**
	 * Write table fields
	 * @param attributes
	 * @throws Exception
	 */
	private void showVOTableFields(Map<String, Object> attributes) throws Exception {
		// Fields are declared in map key order, which is the order write() uses for the cells, after
		// the fields of the link cells that write() puts first.
		String record = "";
		if (showRetrieve){	
			record += "<FIELD ID=\"DATA_LINK\"/>";
		}
		if (showPostcard){
			record += "<FIELD ID=\"POSTCARD_LINK\"/>";
		}
		if (showDetails){
			record += "<FIELD ID=\"DETAILS_LINK\"/>";
		}
		Iterator it = attributes.keySet().iterator();
		while (it.hasNext()) {
			Object key = it.next();
			// A function column is declared as entity.function, with its return type.
			if (key instanceof FunctionItem) {
				EntityFunction function = ((FunctionItem) key).getFunction();
				record += "<FIELD ID=\"" + function.getEntity().getEntityName() + "." + function.getFunctionName() + "\" " +
						VOTABLE.getDataTypeFromLiteralType(function.getReturnType()) + "/>";
				continue;
			}
			Attribute att = (Attribute) key;
			Object obj = attributes.get(att);
			String value = new String("null value");
			if (obj != null) {					
				value = obj.toString();
			}
			record += "<FIELD ID=\"" + att.getAttributeName() + "\" " +
					VOTABLE.getDataTypeFromLiteralType(att.getLiteralType()) +
					"/>";
		}
		printWriter.print(record);

	}
}
