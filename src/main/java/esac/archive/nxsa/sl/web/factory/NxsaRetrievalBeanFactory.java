/*
 * Turns each item of a query result into a retrieval request for the Data Delivery system.
 * getRetrievalElementSet reads the items one by one, copies each item's attributes into a
 * Hashtable and passes it to convertHashTableWithDDParams. That method keeps only a fixed list of
 * keys, and the list depends on the retrieval type. The filtered table then becomes one
 * RetrievalElement in the returned set. Each conversion works only on its own tables, and the
 * class has no instance fields.
 */
package esac.archive.nxsa.sl.web.factory;

import esac.archive.absi.interfaces.common.resultbean.IResultBean;
import esac.archive.absi.modules.cl.aio.interfaces.RetrievalBeanFactoryInterface;
import esac.archive.absi.modules.common.resultbean.ResultBeanItem;
import esac.archive.absi.modules.common.retrievalbean.RetrievalElement;

import java.util.HashSet;
import java.util.Hashtable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public final class NxsaRetrievalBeanFactory implements RetrievalBeanFactoryInterface {

    /**
     * <code>logger</code>
     */
    private static Logger logger = Logger.getLogger(NxsaRetrievalBeanFactory.class);

    /**
     * Only logs; with no fields to set, one instance can serve any number of
     * getRetrievalElementSet calls.
     */
    public NxsaRetrievalBeanFactory() {
        logger.info("Into NxsaRetrievalBeanFactory()");
    }

    /**
     * Method that converts the input Hashtable so the Data Delivery system can use it.
     * The Model simply adds the parameters Archive does use, DD needs other names for
     * the parameters. This function converts the Hashtable so that it can be used by
     * DD. Also, if the retrieval type is missing, it defaults to PRODUCT.
     *
     * @param modelHashtable The hashtable as it is returned by the Model
     * @return The hashtable converted for DD
     */
    private Hashtable<String, String> convertHashTableWithDDParams(Hashtable modelHashtable) {
      
        logger.log(Level.DEBUG, "\tInto convertHashTableWithDDParams()");
        logger.log(Level.DEBUG, "\t\tReceived hash table " + modelHashtable);
        // A new table on each call; only keys named below can reach it, so any other model
        // attribute is dropped without a trace.
        Hashtable<String, String> ddParamsHashTable = new Hashtable<String, String>();
        // Retrieval type is mandatory in DD
        String retrievalType = ((String) modelHashtable.get("RETRIEVAL_TYPE"));
        // The value is read with a String cast, so a non-String RETRIEVAL_TYPE throws
        // ClassCastException before anything is copied.
        logger.log(Level.DEBUG, "\t\tRETRIEVAL_TYPE is [" + retrievalType + "]");
        // Example: for attributes {OBSERVATION_ID=A1} with no RETRIEVAL_TYPE, the type becomes
        // PRODUCT, and the result is {RetrievalType=PRODUCT, OBSERVATION_ID=A1}.
        if (retrievalType == null) {
          logger.log(Level.DEBUG,
                     "\t\tUsing default RetrievalType -> " + "PRODUCT");
          retrievalType = "PRODUCT";
        }
        // RETRIEVAL_TYPE is the only key whose name changes, to RetrievalType; every other key
        // keeps the model's name, and RetrievalType is present in every result.
        ddParamsHashTable.put("RetrievalType", retrievalType);

        String requestorApp = ((String) modelHashtable.get("REQUESTOR_APP"));
        // REQUESTOR_APP is checked before the type branch, so it is kept for every retrieval type,
        // including ones that match neither PRODUCT nor POSTCARD.
        if (requestorApp != null){
                ddParamsHashTable.put("REQUESTOR_APP", requestorApp);
            }
        
        // Check whether we are looking for a specific product type
          if(retrievalType.equals("PRODUCT")){
            
            // This is the PRODUCT branch; the test is a case-sensitive equals, so "product" falls
            // through to the other branches. It copies 23 keys, each only when present, because
            // Hashtable.put throws NullPointerException on a null value; that is why every copy
            // has its own null check.
            String observationId = ((String) modelHashtable.get("OBSERVATION_ID"));
            if (observationId != null){
                ddParamsHashTable.put("OBSERVATION_ID", observationId);
            }
            
            String exposureId = ((String) modelHashtable.get("EXPOSURE_ID"));
            if (exposureId != null){
                ddParamsHashTable.put("EXPOSURE_ID", exposureId);
            }
            
            String instrument = ((String) modelHashtable.get("INSTRUMENT"));
            if (instrument != null){
                ddParamsHashTable.put("INSTRUMENT", instrument);
            }
            
            String instrumentMode = ((String) modelHashtable.get("INSTRUMENT_MODE"));
            if (instrumentMode != null){
                ddParamsHashTable.put("INSTRUMENT_MODE", instrumentMode);
            }
            
            String filter = ((String) modelHashtable.get("FILTER"));
            if (filter != null){
                ddParamsHashTable.put("FILTER", filter);
            }
            
            String slewObservationId = ((String) modelHashtable.get("SLEW_OBSERVATION_ID"));
            if (slewObservationId != null){
                ddParamsHashTable.put("SLEW_OBSERVATION_ID", slewObservationId);
            }
            
            String slewSourceCatOid = ((String) modelHashtable.get("SLEW_SOURCE_CAT_OID"));
            if (slewSourceCatOid != null){
                ddParamsHashTable.put("SLEW_SOURCE_CAT_OID", slewSourceCatOid);
            }
            
            String slewSourceCatProductType = ((String) modelHashtable.get("SLEW_SOURCE_CAT_PRODUCT_TYPE"));
            if (slewSourceCatProductType != null){
                ddParamsHashTable.put("SLEW_SOURCE_CAT_PRODUCT_TYPE", slewSourceCatProductType);
            }
            
            String slewExposureId = ((String) modelHashtable.get("SLEW_EXPOSURE_ID"));
            if (slewExposureId != null){
                ddParamsHashTable.put("SLEW_EXPOSURE_ID", slewExposureId);
            }
            
            String slewExposureProductType = ((String) modelHashtable.get("SLEW_EXP_PRODUCT_TYPE"));
            if (slewExposureProductType != null){
                ddParamsHashTable.put("SLEW_EXP_PRODUCT_TYPE", slewExposureProductType);
            }
            
            String epicSourceCatOid = ((String) modelHashtable.get("EPIC_SOURCE_CAT_OID"));
            if (epicSourceCatOid != null){
                ddParamsHashTable.put("EPIC_SOURCE_CAT_OID", epicSourceCatOid);
            }

            String epicSourceCatProductType = ((String) modelHashtable.get("EPIC_SOURCE_CAT_PRODUCT_TYPE"));
            if (epicSourceCatProductType != null){
                ddParamsHashTable.put("EPIC_SOURCE_CAT_PRODUCT_TYPE", epicSourceCatProductType);
            }    
            
            // Get the specific parameters for DownloadProduct.
            String downloadLevel = ((String) modelHashtable.get("LEVEL"));
            // LEVEL and the keys after it (EXPOSURE_FLAG, EXPOSURE_NUMBER, PRODUCT_TYPE,
            // DATA_SUBSET_NUMBER, SOURCE_NUMBER, FILE_EXTENSION, MIN_REV, MAX_REV), along with
            // INSTRUMENT_MODE and FILTER above, are copied only for PRODUCT; a POSTCARD request
            // loses them.
            if (downloadLevel != null){
                ddParamsHashTable.put("LEVEL", downloadLevel);
            }
            
            String exposureFlag = ((String) modelHashtable.get("EXPOSURE_FLAG"));
            if (exposureFlag != null){
                ddParamsHashTable.put("EXPOSURE_FLAG", exposureFlag);
            }
          
            String exposureNumber = ((String) modelHashtable.get("EXPOSURE_NUMBER"));
            if (exposureNumber != null){
                ddParamsHashTable.put("EXPOSURE_NUMBER", exposureNumber);
            }
              
            String productType = ((String) modelHashtable.get("PRODUCT_TYPE"));
            if (productType != null){
                ddParamsHashTable.put("PRODUCT_TYPE", productType);
            }
            
            String dataSubsetNumber = ((String) modelHashtable.get("DATA_SUBSET_NUMBER"));
            if (dataSubsetNumber != null){
                ddParamsHashTable.put("DATA_SUBSET_NUMBER", dataSubsetNumber);
            }
            
            String sourceNumber = ((String) modelHashtable.get("SOURCE_NUMBER"));
            if (sourceNumber != null){
                ddParamsHashTable.put("SOURCE_NUMBER", sourceNumber);
            }
            
            String fileExtension = ((String) modelHashtable.get("FILE_EXTENSION"));
            if (fileExtension != null){
                ddParamsHashTable.put("FILE_EXTENSION", fileExtension);
            }
            
            String obsImageType = ((String) modelHashtable.get("OBS_IMAGE_TYPE"));
            if (obsImageType != null){
                ddParamsHashTable.put("OBS_IMAGE_TYPE", obsImageType);
            }
            
            String expImageType = ((String) modelHashtable.get("EXP_IMAGE_TYPE"));
            if (expImageType != null){
                ddParamsHashTable.put("EXP_IMAGE_TYPE", expImageType);
            }
            
            String minRev = ((String) modelHashtable.get("MIN_REV"));
            // The revision bounds are copied as plain strings; nothing checks that they are
            // numbers or that MIN_REV does not exceed MAX_REV.
            if (minRev != null){
                ddParamsHashTable.put("MIN_REV", minRev);
            }
            
            String maxRev = ((String) modelHashtable.get("MAX_REV"));
            if (maxRev != null){
                ddParamsHashTable.put("MAX_REV", maxRev);
            }
            
            }
            else{ if (retrievalType.equals("POSTCARD"))
             {
           
            // This is the POSTCARD branch, with 16 keys. Twelve of them match PRODUCT's, and four
            // (EPIC_XMM_STACK_CAT_OID, EPIC_XMM_STACK_CAT_PRODUCT_TYPE, EPIC_SOURCE_OID,
            // EPIC_SOURCE_PRODUCT_TYPE) are copied only here. Any other type skips both branches.
            // Example: {RETRIEVAL_TYPE=X, OBSERVATION_ID=A1, REQUESTOR_APP=W} becomes
            // {RetrievalType=X, REQUESTOR_APP=W}.
            String observationId = ((String) modelHashtable.get("OBSERVATION_ID"));
            if (observationId != null){
                ddParamsHashTable.put("OBSERVATION_ID", observationId);
            }
            
            String slewObservationId = ((String) modelHashtable.get("SLEW_OBSERVATION_ID"));
            if (slewObservationId != null){
                ddParamsHashTable.put("SLEW_OBSERVATION_ID", slewObservationId);
            }
            
            String epicSourceCatOid = ((String) modelHashtable.get("EPIC_SOURCE_CAT_OID"));
            if (epicSourceCatOid != null){
                ddParamsHashTable.put("EPIC_SOURCE_CAT_OID", epicSourceCatOid);
            }
            
            String epicXmmStackCatOid = ((String) modelHashtable.get("EPIC_XMM_STACK_CAT_OID"));
            if (epicXmmStackCatOid != null){
                ddParamsHashTable.put("EPIC_XMM_STACK_CAT_OID", epicXmmStackCatOid);
            }
           
            String epicXmmStackCatProductType = ((String) modelHashtable.get("EPIC_XMM_STACK_CAT_PRODUCT_TYPE"));
            if (epicXmmStackCatProductType != null){
                ddParamsHashTable.put("EPIC_XMM_STACK_CAT_PRODUCT_TYPE", epicXmmStackCatProductType);
            }         
           
            String obsImageType = ((String) modelHashtable.get("OBS_IMAGE_TYPE"));
            if (obsImageType != null){
                ddParamsHashTable.put("OBS_IMAGE_TYPE", obsImageType);
            }
            
            String expImageType = ((String) modelHashtable.get("EXP_IMAGE_TYPE"));
            if (expImageType != null){
                ddParamsHashTable.put("EXP_IMAGE_TYPE", expImageType);
            }    
                
            String epicSourceCatProductType = ((String) modelHashtable.get("EPIC_SOURCE_CAT_PRODUCT_TYPE"));
            if (epicSourceCatProductType != null){
                ddParamsHashTable.put("EPIC_SOURCE_CAT_PRODUCT_TYPE", epicSourceCatProductType);
            }      
                
            String exposureId = ((String) modelHashtable.get("EXPOSURE_ID"));
            if (exposureId != null){
                ddParamsHashTable.put("EXPOSURE_ID", exposureId);
            }
            
            String instrument = ((String) modelHashtable.get("INSTRUMENT"));
            if (instrument != null){
                ddParamsHashTable.put("INSTRUMENT", instrument);
            }
            
            String slewExposureId = ((String) modelHashtable.get("SLEW_EXPOSURE_ID"));
            if (slewExposureId != null){
                ddParamsHashTable.put("SLEW_EXPOSURE_ID", slewExposureId);
            }    
            
            String slewExposureProductType = ((String) modelHashtable.get("SLEW_EXP_PRODUCT_TYPE"));
            if (slewExposureProductType != null){
                ddParamsHashTable.put("SLEW_EXP_PRODUCT_TYPE", slewExposureProductType);
            }  
                
            String slewSourceCatOid = ((String) modelHashtable.get("SLEW_SOURCE_CAT_OID"));
            if (slewSourceCatOid != null){
                ddParamsHashTable.put("SLEW_SOURCE_CAT_OID", slewSourceCatOid);
            }      
                
            String slewSourceCatProductType = ((String) modelHashtable.get("SLEW_SOURCE_CAT_PRODUCT_TYPE"));
            if (slewSourceCatProductType != null){
                ddParamsHashTable.put("SLEW_SOURCE_CAT_PRODUCT_TYPE", slewSourceCatProductType);
            }         
            
            // EPIC_SOURCE_OID is a separate key from EPIC_SOURCE_CAT_OID copied above; when both
            // are present, both pass through.
            String epicSourceOid = ((String) modelHashtable.get("EPIC_SOURCE_OID"));
            if (epicSourceOid != null){
                ddParamsHashTable.put("EPIC_SOURCE_OID", epicSourceOid);
            }            
            
            String epicSourceProductType = ((String) modelHashtable.get("EPIC_SOURCE_PRODUCT_TYPE"));
            if (epicSourceProductType != null){
                ddParamsHashTable.put("EPIC_SOURCE_PRODUCT_TYPE", epicSourceProductType);
            }
                
            
            }
        }
          // The finished table is only logged at debug level, so at info level nothing shows which
          // keys were dropped.
          logger.log(Level.DEBUG, "\t\tConverted hash table is " + ddParamsHashTable);
        logger.log(Level.DEBUG, "\tEnd of convertHashTableWithDDParams()");
        return ddParamsHashTable;
    }

    /**
     * Builds one RetrievalElement per result item. An empty bean gives an empty set, and the
     * method never returns null.
     */
    public HashSet<RetrievalElement> getRetrievalElementSet(final IResultBean resultBean) {
        logger.log(Level.DEBUG, "Into NxsaRetrievalBeanFactory.getRetrievalElementSet()");
        HashSet<RetrievalElement> retrievalElementSet = new HashSet<RetrievalElement>();
        logger.log(Level.DEBUG, "Reading all ResultBeanItems from ResultBean...");
        // Reads items until hasNextItem reports false, so this call consumes the bean's items as
        // it advances.
        while (resultBean.hasNextItem()) {
            // Each item is cast to ResultBeanItem; an IResultBean that yields any other item type
            // causes a ClassCastException, and the elements built so far are lost.
            ResultBeanItem resultBeanItem = (ResultBeanItem) resultBean.nextItem();
            //get the hashtable from the model with the parameters
            Hashtable<String, Object> modelHashtable = new Hashtable<String, Object>(resultBeanItem.getAttributes());
            //get the hashtable for DD
            Hashtable convertedHashtable = this.convertHashTableWithDDParams(modelHashtable);
            // The converted table is passed as a raw Hashtable, but every key and value in it is a
            // String.
            RetrievalElement retrievalElement = new RetrievalElement(convertedHashtable);
            // A HashSet keeps one of any elements that RetrievalElement's equals treats as equal,
            // so the set can hold fewer elements than the bean had items. Its iteration order need
            // not match the order of the items.
            retrievalElementSet.add(retrievalElement);
            logger.debug("\tRetrievalElement (to be sent to DD) -> " + retrievalElement.toString());
        }
        logger.log(Level.DEBUG, "Finished reading all ResultBeanItems from ResultBean");
        return retrievalElementSet;
    }
    
} // end NxsaRetrievalBeanFactory
