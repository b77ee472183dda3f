/*
 * Sends SIAP query output over an HTTP response, choosing a pointed or slew VOTable view from the
 * service type fixed at construction. Each public method builds a fresh view through
 * getSiapView(), which also sets the attachment and content-type headers, and then delegates
 * writing to that view. show() first maps the container's resource class to an NXSA entity to get
 * the key attribute names that the view needs. Every exception in these methods is logged and not
 * rethrown, so a failure shows up only as partial or empty output.
 */
package esac.archive.nxsa.sl.web.view.siap;

import esac.archive.absi.interfaces.common.entitymodel.IEntity;
import esac.archive.absi.interfaces.common.resultbean.IResultBean;
import esac.archive.absi.modules.cl.aio.bean.DataContainer;
import esac.archive.absi.modules.cl.aio.servlet.MetadataHandler;
import esac.archive.nxsa.common.entitymodel.NXSAModel;
import esac.archive.nxsa.sl.web.view.siap.impl.ISiapView;
import esac.archive.nxsa.sl.web.view.siap.impl.SiapPointedVoTableView;
import esac.archive.nxsa.sl.web.view.siap.impl.SiapSlewVoTableView;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public final class NxsaSiapDisplayImpl implements ISiapDisplay {
   
   private static Logger logger = Logger.getLogger(NxsaSiapDisplayImpl.class);
   
  
   /*~~~~~~~~~~~~~~~~~ PUBLIC STATIC ATTRIBUTES ~~~~~~~~~~~~~~~~~~~~*/
   public static final String RETURN_TYPE_SIAP_POINTED_VOTABLE = "SIAP_POINTED_VOTABLE";
   public static final String RETURN_TYPE_SIAP_SLEW_VOTABLE = "SIAP_SLEW_VOTABLE";
   
   /*~~~~~~~~~~~~~~~~~ PRIVATE STATIC ATTRIBUTES ~~~~~~~~~~~~~~~~~~~~*/
   private static final String CONTENT_TYPE_VOTABLE = "text/xml;content=x-votable";
   
   /**
    * The full header value is this prefix followed by the generated file name.
    */
   private static final String CONTENT_DISPOSITION_HEADER = "Content-disposition";
   private static final String CONTENT_DISPOSITION_VOTABLE = "attachment;filename=";
   
   /*~~~~~~~~~~~~~~~~~ PROTECTED ATTRIBUTES ~~~~~~~~~~~~~~~~~~~~*/
   
   protected PrintWriter printWriter;
   
   protected DataContainer dataContainerOutput;
   
   protected MetadataHandler metadataHandler;
   
   protected HttpServletRequest request;

   protected HttpServletResponse response;
   
   /**
    * Selects both the view class and the file-name prefix in getSiapView().
    */
   private SiapServiceType siapServiceType; 
   

   /**
    * Enumeration for NXSA SIAP service type.
    */
   public enum SiapServiceType {
      SIAP_POINTED,
      SIAP_SLEW
   }
 
   
   /**--------------------------------------------------------------------------------------
    * Class constructor. 
    * @param request
    * @param response
    * @param dataContainerOutput
    * @param siapServiceType
    * @throws IllegalArgumentException if the response is null or its writer cannot be obtained.
    * --------------------------------------------------------------------------------------*/
   public NxsaSiapDisplayImpl(HttpServletRequest request, HttpServletResponse response, DataContainer dataContainerOutput, SiapServiceType siapServiceType) {
      // The writer is taken here, before getSiapView() sets the content type. A null response or a
      // failing getWriter() becomes an IllegalArgumentException.
      logger.info("Into NxsaSiapDisplay()");
      
      this.request = request;
      this.response = response;
      this.dataContainerOutput = dataContainerOutput;
      this.siapServiceType = siapServiceType;
      try {
         if (this.response == null)
            throw new IllegalArgumentException("HttpServletResponse is null!!!");
         
         this.printWriter = response.getWriter();
      } catch (IOException e) {
         throw new IllegalArgumentException("Could not get PrintWriter from HttpServletResponse object!!!", e);
      }
   }

   
   /**
    * Shows the metadata resulting of the search in a defined output format.
    * @see {@link HttpServletResponse#setContentType(String type)}
    */
   @Override
   public void show(){
      logger.info("Into NxsaSiapDisplay.show()");
      
      try {
         /**********************************************************************************************/
         // GET THE CLASS OF THE RESOURCE BEING QUERIED
         /**********************************************************************************************/
         String resourceClass = dataContainerOutput.getResourceClass().toUpperCase();
         
         // The resource class is upper-cased before lookup, so the match ignores the case of the
         // request value. An unknown class aborts show() with nothing written.
         IEntity resourceClassEntity = NXSAModel.getInstance().getEntity(resourceClass);
         if (resourceClassEntity == null) {
            throw new IllegalArgumentException("ResourceClass [" + resourceClass + "] could not be mapped to an Entity in NXSA model.");
         }
         // oidKey is the entity's primary attribute and idKey its order-by attribute, both as
         // complete names.
         String oidKey = resourceClassEntity.getPrimaryAttribute().getCompleteName();
         String idKey = resourceClassEntity.getOrderByAttribute().getCompleteName();
         
         /**********************************************************************************************/
         
         ISiapView siapView = getSiapView(dataContainerOutput.isStreamedFormat(), dataContainerOutput.getResultBean(), oidKey, idKey);
         
         // Any exception from the view or the lookups ends up in the catch below, so the caller is
         // not told about it.
         siapView.write();
         
      } catch (Exception e) {
         // Only logged, so the response may already hold part of a VOTable or no body at all.
         logger.error("Exception in NxsaSiapDisplay.show()", e);
      }
      
      logger.info("End of NxsaSiapDisplay.show()");
      logger.info("--------------------------------------------------------------------------");
   }
   
   
   /**--------------------------------------------------------------------------------------
    * showError in the proper format
    * --------------------------------------------------------------------------------------*/
   @Override
   public void showError(String errMsg){
      try {
         logger.info("Into showError()");
         
         // Built without a result bean's keys; the view still receives the container's result
         // bean.
         ISiapView siapView = getSiapView(dataContainerOutput.isStreamedFormat());
         
         siapView.writeError(errMsg);
         
      } catch (Exception e) {
         logger.error("Exception in showError()", e);
      }
   }
   
   
   /**--------------------------------------------------------------------------------------
    * showMetadataInfo in the proper format
    * --------------------------------------------------------------------------------------*/
   @Override
   public void showMetadataInfo(){
      try {
         logger.info("Into showMetadataInfo()");
         
         ISiapView siapView = getSiapView(dataContainerOutput.isStreamedFormat());
         
         siapView.writeMetadataInfo();
         
      } catch (Exception e) {
         logger.error("Exception in showMetadataInfo()", e);
      }
   }
   
   
   /**
    * Shortcut for error and metadata-info output, which have no key attributes.
    */
   private ISiapView getSiapView(Boolean isStreamedFormat) {
      return getSiapView(isStreamedFormat, null, null, null);
   }
   
   
   /**
    * Both views take the streamed flag and the result bean from dataContainerOutput; only oidKey
    * and idKey come from the arguments.
    */
   private ISiapView getSiapView(Boolean isStreamedFormat, IResultBean resultBean, String oidKey, String idKey) {
      ISiapView siapView = null;
      
      String filename;
      
      // A null siapServiceType makes this switch throw NullPointerException, which the public
      // callers catch and log.
      switch (siapServiceType) {
      // The file name carries the current time in milliseconds, for example
      // XSA-SIAP-Results-123456.xml. addHeader adds one more Content-disposition header on each
      // call instead of replacing an earlier one.
      case SIAP_POINTED:
         // construct SIAP filename
         filename = "XSA-SIAP-Results-" + (new Date()).getTime() + ".xml";
         
         // set headers
         response.addHeader(CONTENT_DISPOSITION_HEADER, CONTENT_DISPOSITION_VOTABLE + filename);
         response.setContentType(CONTENT_TYPE_VOTABLE);
         
         // create SIAP votable view to print results in the HTTP response
         siapView = new SiapPointedVoTableView(printWriter, dataContainerOutput.isStreamedFormat(), dataContainerOutput.getResultBean(), oidKey, idKey);
         break;
         
      // Same header handling as the pointed case, with the XSA-SIAP-Slew-Results- prefix.
      case SIAP_SLEW:
         // construct SIAP filename
         filename = "XSA-SIAP-Slew-Results-" + (new Date()).getTime() + ".xml";
         
         // set headers
         response.addHeader(CONTENT_DISPOSITION_HEADER, CONTENT_DISPOSITION_VOTABLE + filename);
         response.setContentType(CONTENT_TYPE_VOTABLE);
         
         // create SIAP votable view to print results in the HTTP response
         siapView = new SiapSlewVoTableView(printWriter, dataContainerOutput.isStreamedFormat(), dataContainerOutput.getResultBean(), oidKey, idKey);
         break;
         
      // Leaves siapView null, and the caller's write then fails with NullPointerException, which
      // is logged.
      default:
         break;
         
      }

      

      return siapView;
   }
   
}
