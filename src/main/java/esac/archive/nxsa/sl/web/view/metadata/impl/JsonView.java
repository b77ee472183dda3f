package esac.archive.nxsa.sl.web.view.metadata.impl;

import esac.archive.absi.interfaces.common.entitymodel.Attribute;
import esac.archive.absi.interfaces.common.entitymodel.EntityFunction;
import esac.archive.absi.interfaces.common.entitymodel.LiteralType;
import esac.archive.absi.interfaces.common.resultbean.IPaginationRB;
import esac.archive.absi.interfaces.common.resultbean.IResultBean;
import esac.archive.absi.interfaces.common.resultbean.IResultBeanItem;
import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.modules.common.querybean.FunctionItem;
import esac.archive.absi.modules.common.resultbean.PaginationRB;
import esac.archive.absi.modules.common.resultbean.ResultBeanItem;
import esac.archive.absi.modules.common.resultbean.ScalarTO;
import esac.archive.nxsa.sl.web.view.metadata.formatter.NxsaAttributeValueFormatter;

import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Write JSON request
 * 
 * 
 */
public class JsonView extends AbstractMetadataViewImpl {
	private static Logger logger = Logger.getLogger(JsonView.class);
	private NxsaAttributeValueFormatter nxsaViewFormatter;

	public JsonView(PrintWriter inputPrintWriter,
			IResultBean inputResultBean , 
			String inputOidKey,
			String inputIdKey, 
			UserTO userTO, 
			Hashtable<String, String[]> inputExtraFields) {
		super(inputPrintWriter, inputResultBean,inputOidKey, inputIdKey, userTO,inputExtraFields);
		nxsaViewFormatter = new NxsaAttributeValueFormatter();
	}

	/**
	 * Write the data model in JSON format
	 * 
	 * @throws Exception
	 */
	@Override
	public final void write() throws Exception {

		logger.debug("[JsonView/write()]Writing Json data...");
		// An empty result always gives a complete document {"total":0,"data":[]}, whether or not
		// the output is streamed.
		if (resultBean.size() == 0) {
			logger.warn("[JsonView/write()] No results found. Returning empty Json document.");
			printWriter.print(generateEmptyJson());
			return;
		}
		PaginationRB pagination = (PaginationRB) resultBean.getPaginationRB();
		int numberOfPage= pagination.getPage();
		int numberOfRecords = pagination.getCountItems();
		int lastRecord = pagination.lastElement();
		Map<String, Object> postcardPatternValues;
		Map<String, Object> detailsPatternValues ;
		Map<String, Object> retrievePatternValues ;
		ResultBeanItem resultBeanItem;
		StringBuffer recordLine ;
		Set<?> attributeKeySet;
		Iterator<?> it;
		Object attributeValue;
		String value; // It can contain the formatted value for an attribute (entity) or function
		// As in HtmlView, the opening object and "total" are written once, before the first
		// streamed page. The total is the pagination count, not the number of rows on this page,
		// for example {"total":42,"data":[.
		if (!streamedFormat || numberOfPage == 1 ){
			printWriter.print(JsonKeyword.FILE_START);
			printWriter.print(JsonKeyword.QUOTES + JsonKeyword.TOTAL_KEYWORD + JsonKeyword.QUOTES +
					JsonKeyword.EQUALS + 
					pagination.getCountItems()
					+ JsonKeyword.COMMA);
			printWriter.print(JsonKeyword.QUOTES + 
					JsonKeyword.DATA_KEYWORD + 
					JsonKeyword.QUOTES + 
					JsonKeyword.EQUALS + 
					JsonKeyword.DATA_BLOCK_START);
		}

		List<IResultBeanItem> resultBeanItemList = resultBean.getResultBeanItems();
		// An indexed loop is used so that the last element of the document can be written without a
		// trailing comma.
		for (int i = 0; i < resultBeanItemList.size(); i++) {
			// New maps for each row, so a link never takes values left over from an earlier row.
			postcardPatternValues = new Hashtable<String, Object>();
			detailsPatternValues = new Hashtable<String, Object>();
			retrievePatternValues = new Hashtable<String, Object>();
			resultBeanItem = (ResultBeanItem) resultBeanItemList.get(i);
			recordLine = new StringBuffer();
			// Start element
			printWriter.print(JsonKeyword.DATA_ELEMENT_START + JsonKeyword.END_OF_LINE );
			attributeKeySet = resultBeanItem.getAttributes().keySet();
			it =  attributeKeySet.iterator();
			while (it.hasNext()) {
				Object attributeKey = it.next();
				attributeValue = resultBeanItem.getAttributes().get(attributeKey);
				/**
				 * Check if the attributeKey is of the class Attribute
				 */
				logger.debug("[[JsonView/write()] attributeKey instanceof FunctionItem");
				// A key is either an entity Attribute or a FunctionItem. Any other key aborts the
				// write after part of the document has already been printed.
				if (attributeKey instanceof Attribute){
					Attribute att = (Attribute) attributeKey;
					value = nxsaViewFormatter.applyAttributeSpecificFormat(resultBeanItem, attributeValue,att,userTO,extraFields,true);
					logger.debug("[[JsonView/write()] attributeKey: "+att.getAttributeName());
					logger.debug("[[JsonView/write()] attribute value after: "+value);

					// Check if it corresponds to the identifier
					if (att.getCompleteName().equals(oidKey)){
						writeIdentifier(recordLine, att, value);
					} 
					writeAttributeName(recordLine,att);
					writeAttributeValue(recordLine, att.getLiteralType(), value);
					
					// Commas go only between fields, so the last field has none. printExtraFields
					// starts each link with a comma.
					if (it.hasNext()){
						// End of line (add comma and new line)
						writeEndOfLine(recordLine);				
					}
					/**
					 * Stores values for the links
					 */
					writeExtraURLValues(postcardPatternValues, detailsPatternValues, retrievePatternValues, att, value);
				} else if (attributeKey instanceof FunctionItem){
					/**
					 * It is a Function Item
					 */
					logger.debug("[[JsonView/write()] attributeKey instanceof FunctionItem");
					FunctionItem functionItem = (FunctionItem) attributeKey;
					logger.debug("[JsonView/write()] functionItem = "+functionItem);
					Object functionValue = resultBeanItem.getAttributes().get(functionItem);
					logger.debug("[JsonView/write()] AttributeMap: "+resultBeanItem.getAttributes());
					logger.debug("[JsonView/write()] functionValue before = "+functionValue);
					EntityFunction entityFunction = functionItem.getFunction();
					LiteralType literalType = entityFunction.getReturnType();
					logger.debug("[JsonView/write()] Applying Function specific format");
					logger.debug("[JsonView/write()] Literal type = "+literalType);
					// Whatever the function's return type, the formatted value is then written as
					// a quoted string.
					value = nxsaViewFormatter.applyFunctionSpecificFormat(entityFunction,functionValue, extraFields);
					// We set the literal type to String so it can be treated as a String literal
					literalType = LiteralType.STRING;
					logger.debug("[JsonView/write()] Literal type after = "+literalType);
					logger.debug("[JsonView/write()] Value formatted "+value);
					logger.debug("[JsonView/write()] functionValue after = "+functionValue);
					writeFunctionName(recordLine, entityFunction);
					writeFunctionValue(recordLine, literalType,value);
					if (it.hasNext()){
						// End of line (add comma and new line)
						writeEndOfLine(recordLine);				
					}
				} else {
					throw new IllegalArgumentException("Unknown class for attributeKey ["+attributeKey.getClass()+"]. It should be either instanceof Attribute or FunctionItem");
				}				
			}
			printWriter.print(recordLine);
			// Show the links if chosen
			printExtraFields(postcardPatternValues, detailsPatternValues,
					retrievePatternValues);
			// Example with three rows: "},\n", "},\n", "}\n". A streamed page that does not reach the
			// last record is followed by the next page's elements, so its last element gets a comma.
			if (i!=resultBeanItemList.size()-1 || (streamedFormat && lastRecord < numberOfRecords)){
				// Comma after every element but the last
				printWriter.print(JsonKeyword.DATA_ELEMENT_END +
						JsonKeyword.COMMA + JsonKeyword.END_OF_LINE);
			} else {
				// Last element, no comma
				printWriter.print(JsonKeyword.DATA_ELEMENT_END+JsonKeyword.END_OF_LINE);
			}
		}	
		
		// Same closing rule as HtmlView. The array and object close only when not streamed or on
		// the page that reaches the last record.
		if (!streamedFormat || lastRecord >= numberOfRecords ){
			// End of name-value pairs
			printWriter.print(JsonKeyword.DATA_BLOCK_END);
			// End of general object
			printWriter.print(JsonKeyword.FILE_END);
		}

		logger.debug("Finished Writing Json data");
	}

	/**
	 * Prints the extra fields in case the user selects those fields
	 * 
	 * @param postcardPatternValues
	 * @param detailsPatternValues
	 * @param retrievePatternValues
	 */
	private void printExtraFields(Map<String, Object> postcardPatternValues,
			Map<String, Object> detailsPatternValues,
			Map<String, Object> retrievePatternValues) {
		// Each link begins with a comma and newline because the last field has none. Links are
		// written in the order download, postcard, details. Unlike HtmlView, the URL is not
		// prefixed with the server URL.
		if (showRetrieve) {
			StringBuffer showRetrieveLine = new StringBuffer();
			writeEndOfLine(showRetrieveLine);
			showRetrieveLine.append(JsonKeyword.EMPTY_SPACE);
			showRetrieveLine.append(JsonKeyword.QUOTES);
			showRetrieveLine.append(JsonKeyword.LINK_DOWNLOAD);
			showRetrieveLine.append(JsonKeyword.QUOTES);
			showRetrieveLine.append(JsonKeyword.EQUALS);
			showRetrieveLine.append(JsonKeyword.QUOTES);
			showRetrieveLine.append(ViewUtils.replace(retrieveURL,retrievePatterns, retrievePatternValues));
			showRetrieveLine.append(JsonKeyword.QUOTES);
			printWriter.print(showRetrieveLine);
		}
		if (showPostcard) {
			StringBuffer showPostcardLine = new StringBuffer();
			// End of line
			writeEndOfLine(showPostcardLine);
			showPostcardLine.append(JsonKeyword.EMPTY_SPACE);
			showPostcardLine.append(JsonKeyword.QUOTES);
			showPostcardLine.append(JsonKeyword.LINK_POSTCARD);
			showPostcardLine.append(JsonKeyword.QUOTES);
			showPostcardLine.append(JsonKeyword.EQUALS);
			showPostcardLine.append(JsonKeyword.QUOTES);
			showPostcardLine.append(ViewUtils.replace(postcardURL, postcardPatterns, postcardPatternValues));
			showPostcardLine.append(JsonKeyword.QUOTES);
			printWriter.print(showPostcardLine);

		}
		if (showDetails) {
			StringBuffer showDetailsLine = new StringBuffer();
			// End of line
			writeEndOfLine(showDetailsLine);
			showDetailsLine.append(JsonKeyword.EMPTY_SPACE);
			showDetailsLine.append(JsonKeyword.QUOTES);
			showDetailsLine.append(JsonKeyword.LINK_DETAILS);
			showDetailsLine.append(JsonKeyword.QUOTES);
			showDetailsLine.append(JsonKeyword.EQUALS);
			showDetailsLine.append(JsonKeyword.QUOTES);
			showDetailsLine.append(ViewUtils.replace(detailsURL, detailsPatterns, detailsPatternValues));
			showDetailsLine.append(JsonKeyword.QUOTES);
			printWriter.print(showDetailsLine);
		}
	}


	/**
	 * Writes the function name in JSON format
	 * @param recordLine
	 * @param entityFunction
	 */
	private void writeFunctionName(StringBuffer recordLine, EntityFunction entityFunction) {
		String entityName = entityFunction.getEntity().getEntityName();
		String functionName = entityFunction.getFunctionName();
		// Uses the same "__" separator as escaped attribute names. For example, entity obs and
		// function count give "obs__count".
		String functionCompleteName = entityName+"__"+functionName;
		recordLine.append(JsonKeyword.EMPTY_SPACE);
		recordLine.append(JsonKeyword.QUOTES);
		recordLine.append(escapeCharactersForJson(functionCompleteName));
		recordLine.append(JsonKeyword.QUOTES);
		recordLine.append(JsonKeyword.EQUALS);
	}
	
	/**
	 * Writes the function value in JSON format
	 * @param recordLine
	 * @param functionLiteralType
	 * @param value
	 */
	private void writeFunctionValue(StringBuffer recordLine, LiteralType functionLiteralType, String value) {
		// Strings, dates and booleans are quoted, and so is the text "null". Numbers are written
		// bare.
		if (functionLiteralType.equals(LiteralType.STRING) ||
				functionLiteralType.equals(LiteralType.DATE) || 
				functionLiteralType.equals(LiteralType.BOOLEAN) ||
				value.equals("null")){
			recordLine.append(JsonKeyword.QUOTES);
		} 
		logger.debug("[JsonView/writeFunctionValue()] value = ["+value+"]");
		recordLine.append(value);
		if (functionLiteralType.equals(LiteralType.STRING) ||
				functionLiteralType.equals(LiteralType.DATE) || 
				functionLiteralType.equals(LiteralType.BOOLEAN) ||
				value.equals("null")){
			recordLine.append(JsonKeyword.QUOTES);
		} 
	}
	
	/**
	 * Writes a comma and an end of line
	 * @param recordLine
	 */
	private void writeEndOfLine(StringBuffer recordLine) {
		// Comma at the end of each line
		recordLine.append(JsonKeyword.COMMA);
		recordLine.append(JsonKeyword.END_OF_LINE);
	}

	/**
	 * Stores the values needed by the extra URLs:
	 * Postcard, Details and Retrieve
	 * @param postcardPatternValues
	 * @param detailsPatternValues
	 * @param retrievePatternValues
	 * @param att
	 * @param formattedValue
	 */
	private void writeExtraURLValues(Map<String, Object> postcardPatternValues,
			Map<String, Object> detailsPatternValues,
			Map<String, Object> retrievePatternValues, Attribute att, String formattedValue) {
		/**
		 * Save value if the attribute is cited in any of the patterns of
		 * URL services
		 */
		if (showRetrieve && retrievePatterns.contains(att.getCompleteName())){
			retrievePatternValues.put(att.getCompleteName(), formattedValue);
		}
		if (showPostcard && postcardPatterns.contains(att.getCompleteName())){
			postcardPatternValues.put(att.getCompleteName(), formattedValue);
		}
		if (showDetails && detailsPatterns.contains(att.getCompleteName())){
			detailsPatternValues.put(att.getCompleteName(), formattedValue);
		}
	}

	/**
	 * Writes the attribute value in JSON format
	 * @param recordLine
	 * @param attrLiteralType
	 * @param formattedValue
	 */
	private void writeAttributeValue(StringBuffer recordLine, LiteralType attrLiteralType, String formattedValue) {
		// Booleans are quoted, so true is written as "true". The null marker "-" is quoted so that
		// it stays a JSON string even in a numeric column.
		if (attrLiteralType.equals(LiteralType.STRING)
				|| attrLiteralType.equals(LiteralType.DATE)
				|| attrLiteralType.equals(LiteralType.BOOLEAN)
				|| formattedValue.equals(JsonKeyword.NULL_VALUE)) {
			recordLine.append(JsonKeyword.QUOTES);
		}
		recordLine.append(formattedValue);
		if (attrLiteralType.equals(LiteralType.STRING)
				|| attrLiteralType.equals(LiteralType.DATE)
				|| attrLiteralType.equals(LiteralType.BOOLEAN)
				|| formattedValue.equals(JsonKeyword.NULL_VALUE)) {
			recordLine.append(JsonKeyword.QUOTES);
		}
	}

	/**
	 * Write the attribute name
	 * 
	 * @param recordLine
	 * @param att
	 */
	private void writeAttributeName(StringBuffer recordLine, Attribute att) {
		recordLine.append(JsonKeyword.EMPTY_SPACE);
		recordLine.append(JsonKeyword.QUOTES);
		recordLine.append(escapeCharactersForJson(att.getCompleteName()));
		recordLine.append(JsonKeyword.QUOTES);
		recordLine.append(JsonKeyword.EQUALS);
	}

	/**
	 * Writes the identifier
	 * 
	 * @param recordLine
	 * @param att
	 * @param formattedValue
	 */
	private void writeIdentifier(StringBuffer recordLine, Attribute att, String formattedValue) {
		recordLine.append(JsonKeyword.EMPTY_SPACE);
		recordLine.append(JsonKeyword.QUOTES);
		recordLine.append(JsonKeyword.IDENTIFIER_KEYWORD);
		recordLine.append(JsonKeyword.QUOTES);
		recordLine.append(JsonKeyword.EQUALS);
		LiteralType attrLiteralType = att.getLiteralType();
		// The identifier is quoted only for STRING and DATE. Other types are written bare.
		if (attrLiteralType.equals(LiteralType.STRING) || attrLiteralType.equals(LiteralType.DATE)){
			recordLine.append(JsonKeyword.QUOTES);	
		} 
		recordLine.append(formattedValue);
		if (attrLiteralType.equals(LiteralType.STRING) || attrLiteralType.equals(LiteralType.DATE)){
			recordLine.append(JsonKeyword.QUOTES);	
		} 
		// End of line
		writeEndOfLine(recordLine);
	}

	/**
	 * Replaces the periods in a name with double underscores
	 */
	private String escapeCharactersForJson(String record) {
		// A null name is returned as null and is then appended as the text "null".
		if (record == null)
			return null;
		// For example, "obs.id" becomes "obs__id".
		return record.replace(JsonKeyword.PERIOD, JsonKeyword.PERIOD_REPLACEMENT);
	}

	/**
	 * Static, so it can be used without a view. Total is always 0 and the data array is empty.
	 */
	public static String generateEmptyJson() {
		logger.debug("Into JsonView.generateEmptyJson()");
		int totalNumberOfResults = 0;
		StringBuffer emptyJson = new StringBuffer();
		emptyJson.append(JsonKeyword.FILE_START);
		emptyJson.append(JsonKeyword.QUOTES);
		emptyJson.append(JsonKeyword.TOTAL_KEYWORD);
		emptyJson.append(JsonKeyword.QUOTES);
		emptyJson.append(JsonKeyword.EQUALS);
		emptyJson.append(totalNumberOfResults);
		emptyJson.append(JsonKeyword.COMMA);
		emptyJson.append(JsonKeyword.QUOTES);
		emptyJson.append(JsonKeyword.DATA_KEYWORD);
		emptyJson.append(JsonKeyword.QUOTES);
		emptyJson.append(JsonKeyword.EQUALS);
		// Empty data block
		emptyJson.append(JsonKeyword.DATA_BLOCK_START);
		emptyJson.append(JsonKeyword.DATA_BLOCK_END);
		emptyJson.append(JsonKeyword.FILE_END);
		return emptyJson.toString();
	}

	/**
	 * Converts a byte array in hexadecimal String format
	 * 
	 * @param b
	 *            Byte array
	 * @return Hexadecimal string
	 */
	public static String byteArrayToHexString(byte[] b) {
		// Each byte gives two uppercase hex digits. For example, {10, -1} gives "0AFF".
		StringBuffer sb = new StringBuffer(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			// The mask stops sign extension. Without it, -1 would give "ffffffff" instead of "ff".
			int v = b[i] & 0xff;
			if (v < 16) {
				sb.append('0');
			}
			sb.append(Integer.toHexString(v));
		}
		return sb.toString().toUpperCase();
	}


	/**
	 * Prints the ResultBean information for debugging purposes
	 * 
	 * @param inputResultBean
	 */
	private void printResultBean(IResultBean inputResultBean) {
		// Logs at info level. Every child is cast to ScalarTO.
		logger.info("ResultBean [" + inputResultBean + "]");
		if (inputResultBean != null) {
			logger.info("Number of Results [" + inputResultBean.size() + "]");
			List<IResultBeanItem> resultBeanItems = inputResultBean
					.getResultBeanItems();
			int numberOfRows = 0;
			for (IResultBeanItem resultBeanItem : resultBeanItems) {
				logger.info("ResultBeanItem #[" + numberOfRows + "] ->");
				List children = resultBeanItem.getChildren();
				for (Object child : children) {
					ScalarTO result = (ScalarTO) child;
					logger.info("Child: [" + result.getValue() + "]->["
							+ result.getType() + "]");
				}
				Map attributes = resultBeanItem.getAttributes();
				Set keySet = attributes.keySet();
				if (keySet != null) {
					for (Object key : keySet) {
						logger.info("Attribute: [" + key + "]->["
								+ attributes.get(key) + "]");
					}
				}
				numberOfRows++;
			}
			IPaginationRB paginationRB = inputResultBean.getPaginationRB();
			logger.info("PaginationRB: ");
			logger.info("Page [" + paginationRB.getPage() + "]");
			logger.info("Page Size [" + paginationRB.getPageSize() + "]");
			logger.info("CountItems [" + paginationRB.getCountItems() + "]");
		}
	}	
}
