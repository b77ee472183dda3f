/*
 * Writes one page of metadata query results to printWriter as a VOTable document. write() drives
 * the whole page: it emits the header and FIELD list, then one row per result item, then the
 * footer. The inherited streamedFormat flag decides whether this page is a whole document or one
 * slice of a document spread over several pages. Cell values are escaped in write(), and
 * attributes named in the retrieve, postcard and details patterns are collected per row to build
 * the link cells. showVOTableFields() must skip the same keys that write() skips so that FIELDs
 * and cells stay aligned.
 */
package esac.archive.nxsa.sl.web.view.metadata.impl;

import esac.archive.absi.interfaces.common.entitymodel.Attribute;
import esac.archive.absi.interfaces.common.entitymodel.EntityFunction;
import esac.archive.absi.interfaces.common.entitymodel.LiteralType;
import esac.archive.absi.interfaces.common.resultbean.IResultBean;
import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.modules.cl.aio.util.EnvironmentDefs;
import esac.archive.absi.modules.cl.aio.util.VOTABLE;
import esac.archive.absi.modules.common.querybean.FunctionItem;
import esac.archive.absi.modules.common.resultbean.PaginationRB;
import esac.archive.absi.modules.common.resultbean.ResultBeanItem;
import esac.archive.absi.modules.common.skycoords.AngleUnit;
import esac.archive.nxsa.common.entitymodel.EObservation;
import esac.archive.nxsa.common.entitymodel.ESlewExposure;
import esac.archive.nxsa.common.entitymodel.ESlewSource;
import esac.archive.nxsa.common.entitymodel.ESlewSourceCat;

import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Uses state inherited from AbstractMetadataViewImpl: printWriter, resultBean, streamedFormat, the
 * showRetrieve/showPostcard/showDetails flags, and their URL and pattern fields.
 */
public class VoTableView extends AbstractMetadataViewImpl {
   private static Logger logger = Logger.getLogger(VoTableView.class);
   
   public static final String IVOA_SCHEMA_URL = "http://www.ivoa.net/xml/VOTable/v1.2";

   
   public VoTableView(PrintWriter inputPrintWriter, IResultBean inputResultBean, String inputOidKey, String inputIdKey, UserTO inputUserTO,
         Hashtable<String,String[]> inputExtraFields) {
      super(inputPrintWriter, inputResultBean, inputOidKey, inputIdKey, inputUserTO, inputExtraFields);
   }

   
   /**
    * Consumes resultBean's iterator, so it can be called only once per result bean. Each row's
    * cells come from one item's attribute map, keyed by Attribute or FunctionItem.
    */
   @Override
   public final void write() throws Exception 
   {
      logger.debug("Into VOTableView.write()");
      StringBuffer record = new StringBuffer();
      ResultBeanItem resultBeanItem=null;
      VOTABLE voTable = new VOTABLE(printWriter);
      Map<String, Object> attributes = null;
      
      //get the PaginationResultBean
      PaginationRB pagination = (PaginationRB) this.resultBean.getPaginationRB();
      // numberOfRecords, pageSize and numberOfPage only feed the header text; lastRecord only
      // decides whether the footer is written.
      int numberOfRecords = pagination.getCountItems();
      int numberOfPage = pagination.getPage();
      int pageSize = pagination.getPageSize();
      int lastRecord = pagination.lastElement();
      // One-based row counter; it only tells write() which row is the first, whose keys define the
      // FIELDs.
      int index = 1;
      
      
      /**********************************************************************************************/
      // write VOTABLE header
      if(!streamedFormat || numberOfPage == 1){
         // In streamed mode, successive pages make up one document, so only page 1 opens it;
         // without streaming, every page is a complete document.
         showVOTableHeader(voTable, numberOfRecords, pageSize, numberOfPage, streamedFormat);
      }
      /**********************************************************************************************/
      
      /**********************************************************************************************/
      
      while(this.resultBean.hasNextItem())
      {
         // The cast assumes the bean hands out ResultBeanItem objects.
         resultBeanItem = (ResultBeanItem)this.resultBean.nextItem();
         attributes = resultBeanItem.getAttributes();
         
         if(!streamedFormat || numberOfPage == 1){
            /**********************************************************************************************/
            if(index == 1){
               // FIELDs are built from the first row's keys only, so the columns stay correct only
               // while every row's map yields its keys in the same order. If there are no rows, no
               // FIELDs are written.
               showVOTableFields(attributes);
               // These two VOTABLE codes follow the FIELD list and are written once, with the
               // first row of a page that opened the document.
               voTable.add(4);
               voTable.add(5);
            }
         }
         
         
         /**********************************************************************************************/
         
         record = new StringBuffer();
         // Reused for each of the three link URLs in turn.
         String reference = "";
         String oid = "";
         Object attributeValue;
         String value;

         // New maps for each row, so a pattern value from one row cannot fill a link of the next
         // row.
         Map<String, Object> postcardPatternValues = new Hashtable<String, Object>();
         Map<String, Object> detailsPatternValues = new Hashtable<String, Object>();
         Map<String, Object> retrievePatternValues = new Hashtable<String, Object>();
         
         voTable.add(10);
         
         Date dateObject;
         // This iteration order sets the order of the TD cells and must match the order used for
         // the FIELDs.
         for (Iterator it = attributes.keySet().iterator(); it.hasNext();)   
         {
            Object attributeKey = it.next();
            /** Get the value of the attribute **/
            attributeValue = attributes.get(attributeKey);
            
            // A key whose value is null keeps this "-" as its cell text.
            value = new String("-"); //init with empty '-' value for later processing during String replace
            
            if(attributeKey instanceof Attribute){
               // Keys containing .ICON, _ICON or _OID get neither a cell nor a FIELD, and they
               // also never reach the pattern maps.
               Attribute att = (Attribute) attributeKey;
               
               /** Check if we are dealing with an attribute which has a .ICON or a _ICON in the name **/
               //skip ICONS      
               if(!att.getCompleteName().contains(".ICON") 
                     && !att.getCompleteName().contains("_ICON") 
                     && !att.getCompleteName().contains("_OID")) {         
                  /** RA values are converted to decimal degrees, dates are adjusted to GMT 0 **/
                  if(attributeValue != null){

                     // The match is by substring, so any complete name that contains one of these
                     // texts is treated as a right ascension.
                     if(     att.getCompleteName().contains("OBSERVATION.RA_NOM") 
                           || att.getCompleteName().contains("SLEW_SOURCE.RA")
                     || att.getCompleteName().contains("SLEW_EXPOSURE.RA")){
                        value = getRAinDecimalDegrees(attributeValue);
                     }
                     else
                        if(att.getLiteralType().equals(LiteralType.DATE)) {
                           //add the date formatted and adjusted to GMT 0 if it is different from DATE_OBS and DATE_END
                           if(!att.getCompleteName().equals(ESlewSourceCat.getInstance().DATE_OBS.getCompleteName()) && !att.getCompleteName().equals(ESlewSourceCat.getInstance().DATE_END.getCompleteName())){
                              // Assumes DATE-typed values are java.util.Date; any other type
                              // throws ClassCastException.
                              dateObject = (Date)attributeValue;
                              value = getDateFormattedAndAdjustedToGMT0(dateObject);
                           } else {
                              // The test compares complete names with ESlewSourceCat's DATE_OBS
                              // and DATE_END, so only those two names skip the GMT adjustment and
                              // keep their toString() form.
                              value = attributeValue.toString();
                           }
                        } else {//add the original value
                           value = attributeValue.toString();
                        }               
                  }
                  // For example, a value of a<b & c is written as a&lt;b &amp; c.
                  record.append("<TD>");
                  // The "&" replacement must run first. Otherwise the entities added by the later
                  // replacements would be escaped again, e.g. "<" → "&lt;" → "&amp;lt;".
                  value = value.replace("&", "&amp;");
                  value = value.replace("\"", "&quot;");
                  value = value.replace("'", "&apos;");
                  value = value.replace("<", "&lt;");
                  value = value.replace(">", "&gt;");
                  record.append(value);
                  record.append("</TD>");
                  
                  /**********************************************************************************************/
                  /** Check RETRIEVE                                                                           **/
                  /**********************************************************************************************/
                  if(showRetrieve){
                     // The pattern maps store the escaped value, so URLs built from them carry the
                     // entity text, e.g. "&amp;" rather than "&".
                     if (retrievePatterns.contains(att.getCompleteName())){
                        // Keyed by complete name so that ViewUtils.replace can fill the matching
                        // placeholder. Only Attribute keys feed the patterns, never function
                        // items.
                        retrievePatternValues.put(att.getCompleteName(), value);
                     }
                  }
                  /**********************************************************************************************/
                  /** Check POSTCARD                                                                           **/
                  /**********************************************************************************************/
                  if(showPostcard){
                     if (postcardPatterns.contains(att.getCompleteName())){
                        postcardPatternValues.put(att.getCompleteName(), value);
                     }
                  }
                  /**********************************************************************************************/
                  /** Check DETAILS                                                                            **/
                  /**********************************************************************************************/
                  if(showDetails){
                     if (detailsPatterns.contains(att.getCompleteName())){
                        detailsPatternValues.put(att.getCompleteName(), value);
                     }
                  }
                  
               }
            }
            /** Deal with function items **/
            else if (attributeKey instanceof FunctionItem) { 
               FunctionItem functionItem = (FunctionItem)attributeKey;
               // Same lookup as before the branch; the key is the FunctionItem itself.
               attributeValue = attributes.get(functionItem);
               
               EntityFunction entityFunction = functionItem.getFunction();
               String entityName = entityFunction.getEntity().getEntityName();
               String functionName = entityFunction.getFunctionName();
               String functionCompleteName = entityName + "." + functionName;
               LiteralType functionLiteralType = entityFunction.getReturnType();
               
               /** Distance functions are formatted in arcseconds **/
               if(attributeValue != null){
                  // Matched by function name only, so a function with the same name on any entity
                  // is formatted as a distance.
                  if(    functionName.equals(EObservation.getInstance().OBSERVATION_DISTANCE_EQUATORIAL.getFunctionName()) 
                        || functionName.equals(ESlewExposure.getInstance().SLEW_EXPOSURE_DISTANCE_EQUATORIAL.getFunctionName())
                        || functionName.equals(ESlewSource.getInstance().SLEW_SOURCE_DISTANCE_EQUATORIAL.getFunctionName()) ){
                     // Turns the radian value into whole arcseconds; see getDistanceFormatted.
                     value = getDistanceFormatted(attributeValue);
                     functionLiteralType = LiteralType.STRING; //override return type
                  } else {//add the original value
                     value = attributeValue.toString();
                  }    
               }
               
               // Remove new line characters
               value = value.replace("\n", " ");
               //Replace '"' by '
               value = value.replace("\"","'");
               
               // Function values have newlines turned into spaces and double quotes into single
               // quotes, and the XML markup characters escaped.
               value = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
               record.append("<TD>");
               record.append(value);      
               record.append("</TD>");
            }
            else {
               // Aborts the page mid-row. The row's opening element and any earlier rows are
               // already written when this propagates.
               throw new IllegalArgumentException("Unknown class for attributeKey [" + attributeKey.getClass() + "]. It should be either instanceof Attribute or FunctionItem");
            }
         }
         if(showRetrieve){
            // Built from the retrieve URL template and the escaped values gathered for this row.
            // Pattern names missing from the row are left to ViewUtils.replace.
            reference = ViewUtils.replace(this.retrieveURL, this.retrievePatterns, retrievePatternValues);
            voTable.add(12);
            // Each link is an absolute URL: the production server URL followed by the filled
            // template. Retrieve, postcard and details are written in the same order as their
            // FIELDs.
            voTable.ACREF(EnvironmentDefs.getPRODSERVERURL() + reference);
            voTable.add(13);
         }
         if(showPostcard){
            reference = ViewUtils.replace(this.postcardURL, this.postcardPatterns, postcardPatternValues);
            voTable.add(12);
            voTable.ACREF(EnvironmentDefs.getPRODSERVERURL() + reference);
            voTable.add(13);
         }
         if(showDetails){
            reference = ViewUtils.replace(this.detailsURL, this.detailsPatterns, detailsPatternValues);
            voTable.add(12);
            voTable.ACREF(EnvironmentDefs.getPRODSERVERURL() + reference);
            voTable.add(13);
         }
         // The cells are buffered in record and printed here in one go, after the link cells that
         // voTable wrote to the same writer, so the links come first, as their FIELDs do.
         printWriter.print(record);
         
         // close TR tag
         voTable.add(11);
         
         //increment the record counter
         index++;
      }
      

      
      // For example, with 250 records in pages of 100, a streamed page 3 whose last element is 250
      // closes the document, and pages 1 and 2 leave it open.
      if(!streamedFormat || lastRecord >= numberOfRecords){
         /**********************************************************************************************/
         // write VOTABLE footer
         showVOTableFooter(voTable);
         /**********************************************************************************************/
      }
   }


   /**--------------------------------------------------------------------------------------
    * Shows the VOTable header of the result page.
    * --------------------------------------------------------------------------------------*/
   private void showVOTableHeader(VOTABLE voTable, int numberOfRecords, int pageSize, int numberOfPage, boolean streamedFormat) throws Exception{
      
      // Writes the VOTABLE opening elements, version 1.2 with the IVOA namespace, a results
      // RESOURCE, a DESCRIPTION, QUERY_STATUS OK, and then code 8.
      String description;
      
      voTable.add(0, "version=\"1.2\" xmlns=\"" + IVOA_SCHEMA_URL + "\"");
      voTable.add(2, "type=\"results\"");
      description = "NXSA Metadata Query Service";
      // Streamed output describes only the service. Page counts are added only when this page is
      // the whole document.
      if(!streamedFormat){
         //when is not streamed we show the Page information in the DESCRIPTION
         description += "\nTotal number of records:\t" + numberOfRecords 
         + "\nPage Size:\t" + pageSize 
         + "\nPage number:\t" + numberOfPage;
      }      
      voTable.DESCRIPTION(description);
      voTable.INFO("QUERY_STATUS", "OK");
      voTable.add(8);
      
   }

   
   /**
    * Writes the closing codes. It is called once per document, as the last output of write().
    */
   private void showVOTableFooter(VOTABLE voTable) throws Exception{
      
      voTable.add(20);
      voTable.add(19);
      voTable.add(9);
      voTable.add(3);
      voTable.add(1);
   }

   
   /**
    * Writes the FIELD elements for one row's keys. The link fields (DATA_LINK, POSTCARD_LINK,
    * DETAILS_LINK) come first when their links are shown, and icon and _OID attributes are skipped
    * exactly as in write().
    */
   private void showVOTableFields(Map<String, Object> attributes) throws Exception{
      
      Object attributeKey;
      Object attributeValue;
      String value;
      
      //add the DATA_LINK field for the retrieve url
      StringBuffer record = new StringBuffer();
      
      String recordi;
      // The three link FIELDs come before every attribute FIELD, in the same order in which
      // write() emits the link cells before the buffered cells.
      if(showRetrieve){
         recordi = "<FIELD ID=\"DATA_LINK\"/>";
         record.append(recordi);
      }
      if(showPostcard){
         recordi = "<FIELD ID=\"POSTCARD_LINK\"/>";
         record.append(recordi);
      }
      if(showDetails){
         recordi = "<FIELD ID=\"DETAILS_LINK\"/>";
         record.append(recordi);
      }
      
      // Walks the same keys in the same order as write(). The value read here does not affect the
      // FIELD text.
      for (Iterator it = attributes.keySet().iterator(); it.hasNext();) {
         attributeKey = it.next();
         
         attributeValue = attributes.get(attributeKey);
         
         value = new String("null value");
         
         if(attributeValue != null){
            value = attributeValue.toString();
         }
         
         if(attributeKey instanceof Attribute){
            Attribute att = (Attribute) attributeKey;
            LiteralType literalType = att.getLiteralType();
            
            /** Check if we are dealing with an attribute which has a .ICON or a _ICON in the name **/
            //skip ICONS
            if(!att.getCompleteName().contains(".ICON") && !att.getCompleteName().contains("_ICON") 
                  && !att.getCompleteName().contains("_OID")) {    
               /** Check if we are dealing with an attribute of type DATE then show it without unit **/
               if(att.getLiteralType().equals(LiteralType.DATE)){
                  // DATE attributes get only an ID and a datatype, with no unit.
                  recordi = "<FIELD ID=\"" + att.getAttributeName() + "\" " + VOTABLE.getDataTypeFromLiteralType(att.getLiteralType()) + "/>";
               }
               else {
                  // The ID is the short attribute name, not the complete name. The unit is
                  // whatever getUnits() returns, written into the attribute unchanged.
                  recordi = "<FIELD ID=\"" + att.getAttributeName() + "\" " + VOTABLE.getDataTypeFromLiteralType(att.getLiteralType()) + " unit=\"" + att.getUnits() + "\"/>";                  
               }
               record.append(recordi);
            }
            
         }
         /** Deal with function items **/
         else if (attributeKey instanceof FunctionItem) 
         { 
            FunctionItem functionItem = (FunctionItem)attributeKey;
            attributeValue = attributes.get(functionItem);
            
            EntityFunction entityFunction = functionItem.getFunction();
            String entityName = entityFunction.getEntity().getEntityName();
            String functionName = entityFunction.getFunctionName();
            String functionCompleteName = entityName + "." + functionName;
            LiteralType functionLiteralType = entityFunction.getReturnType();
            
            // Function FIELDs take their ID as entity.function and their datatype from the
            // function's declared return type.
            recordi = "<FIELD ID=\"" + functionCompleteName + "\" " + VOTABLE.getDataTypeFromLiteralType(functionLiteralType) + "/>";
            record.append(recordi);
            
         }
         
         
      }
      // All FIELDs are printed in one call after the loop has built them.
      printWriter.print(record);
   }

   
   /**--------------------------------------------------------------------------------------
    * Formats a distance given in radians as arcseconds.
    * --------------------------------------------------------------------------------------*/
   private String getDistanceFormatted(Object functionValue) {
      // The AngleUnit factors turn the radian value into degrees and into arcseconds; only the
      // arcsecond result is returned.
      Double radiansToDegreesConversionFactor = AngleUnit.convert(AngleUnit.RADIANS, AngleUnit.DEGREES);
      Double radiansToArcSecconversionFactor = AngleUnit.convert(AngleUnit.RADIANS, AngleUnit.ARCSECONDS);
      DecimalFormat degreesFormatter = new DecimalFormat("###.######");
      DecimalFormat arcSecFormatter = new DecimalFormat("###");
      
      // The value must be a Double; any other type throws ClassCastException.
      Double distanceInRad = (Double)functionValue;
      logger.debug("\tdistance is " + distanceInRad + " RAD");
      
      degreesFormatter.format(distanceInRad.doubleValue() * radiansToDegreesConversionFactor.doubleValue());
      // The "###" pattern rounds to a whole number with DecimalFormat's default HALF_EVEN mode and
      // no grouping. For example, 0.0001 rad is about 20.63 arcsec and is written as 21.
      return arcSecFormatter.format(distanceInRad.doubleValue() * radiansToArcSecconversionFactor.doubleValue());
   }
}
