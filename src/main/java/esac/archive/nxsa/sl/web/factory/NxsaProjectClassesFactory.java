/*
 * Supplies the NXSA archive's implementations of the shared ProjectClassesFactory hooks: the
 * archive service, the retrieval bean factory and the views that render credentials, metadata,
 * downloads and their error pages. Every method builds a new object on each call and passes its
 * servlet request, response and other arguments straight to that object's constructor, so the
 * factory keeps no state besides its static logger. Four of the views are NXSA classes, while the
 * data display and the metadata error display reuse the generic classes of the shared module. Each
 * error-view method logs the exception with its stack trace before it creates the view.
 */
package esac.archive.nxsa.sl.web.factory;

import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.interfaces.ifcs.remoting.IArchiveService;
import esac.archive.absi.modules.cl.aio.bean.DataContainer;
import esac.archive.absi.modules.cl.aio.factory.ProjectClassesFactory;
import esac.archive.absi.modules.cl.aio.interfaces.CredentialsDisplayInterface;
import esac.archive.absi.modules.cl.aio.interfaces.CredentialsErrorDisplayInterface;
import esac.archive.absi.modules.cl.aio.interfaces.DataDisplayInterface;
import esac.archive.absi.modules.cl.aio.interfaces.DataRequestErrorDisplayInterface;
import esac.archive.absi.modules.cl.aio.interfaces.MetadataDisplayInterface;
import esac.archive.absi.modules.cl.aio.interfaces.MetadataErrorDisplayInterface;
import esac.archive.absi.modules.cl.aio.interfaces.RetrievalBeanFactoryInterface;
import esac.archive.absi.modules.cl.aio.view.DataDisplay;
import esac.archive.absi.modules.cl.aio.view.MetadataErrorDisplay;
import esac.archive.absi.modules.common.retrievalresultbean.RetrievalResultbean;
import esac.archive.nxsa.sl.web.service.NxsaServiceImpl;
import esac.archive.nxsa.sl.web.view.credentials.NxsaCredentialsDisplay;
import esac.archive.nxsa.sl.web.view.credentials.NxsaCredentialsErrorDisplay;
import esac.archive.nxsa.sl.web.view.data.NxsaDataRequestErrorDisplay;
import esac.archive.nxsa.sl.web.view.metadata.NxsaMetadataDisplay;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class NxsaProjectClassesFactory extends ProjectClassesFactory {

    /**
     * <code>logger</code>
     */
    private static Logger logger = Logger.getLogger(NxsaProjectClassesFactory.class);

    /**
     * Returns a separate NxsaServiceImpl on every call, so two calls never share one service
     * object; a caller that needs the same instance again must keep the reference it got.
     */
    @Override
    public final IArchiveService getServer() {
        return new NxsaServiceImpl();
    }

    public final RetrievalBeanFactoryInterface getRetrievalBeanFactory() {
    	// The constructor of NxsaRetrievalBeanFactory also logs at info level, so each call leaves
    	// two info lines.
    	logger.info("Info NxsaProjectClassesFactory.getRetrievalBeanFactory()");
        return new NxsaRetrievalBeanFactory();
    }

    /**
     * Request, response and user are handed on unchanged; nothing here checks them for null, so
     * any such check is left to NxsaCredentialsDisplay.
     */
    public final CredentialsDisplayInterface getCredentialsDisplay(final HttpServletRequest servletRequest,
                                                                   final HttpServletResponse servletResponse,
                                                                   final UserTO userDescriptionTO) {
    	logger.info("Into NxsaProjectClassesFactory.getCredentialsDisplay()");
        return new NxsaCredentialsDisplay(servletRequest,
                                          servletResponse,
                                          userDescriptionTO);
    }

    public final CredentialsErrorDisplayInterface getCredentialsErrorDisplay(final HttpServletRequest servletRequest,
                                                                             final HttpServletResponse servletResponse,
                                                                             final Exception errorException) {
    	logger.info("Into NxsaProjectClassesFactory.getCredentialsErrorDisplay()");
    	// The exception is logged before the view is built, so the log holds its stack trace even
    	// if the view's constructor itself throws.
    	logger.error("Exception caused the return of a CredentialsErrorDisplayInterface()",
                     errorException);

        return new NxsaCredentialsErrorDisplay(servletRequest,
                                               servletResponse,
                                               errorException);

    }

    /**
     * Same log-then-build order as the credentials error page; unlike that one, the calling
     * servlet is also forwarded, together with the request, response and exception.
     */
    @Override
    public final DataRequestErrorDisplayInterface getDataErrorDisplay(final HttpServlet requester,
                                                                      final HttpServletRequest servletRequest,
                                                                      final HttpServletResponse servletResponse,
                                                                      final Exception errorException) {
    	logger.info("Into NxsaProjectClassesFactory.getDataErrorDisplay()");
        logger.error("Exception caused the return of a DataRequestErrorDisplayInterface()",
                     errorException);

        return new NxsaDataRequestErrorDisplay(requester,
                                               servletRequest,
                                               servletResponse,
                                               errorException);
    }

    @Override
    public final MetadataDisplayInterface getMetadataDisplay(final HttpServletRequest servletRequest,
                                                             final HttpServletResponse servletResponse,
                                                             final DataContainer metadataResolved) {
        // The two empty lines and the dashed rule set each metadata display apart in the info log,
        // which makes one request's entries easy to find.
        logger.info("");
    	logger.info("");
    	logger.info("--------------------------------------------------------------------------");
    	logger.info("Into NxsaProjectClassesFactory.getMetadataDisplay()");
        return new NxsaMetadataDisplay(servletRequest,
                                       servletResponse,
                                       metadataResolved);
    }
    
      /**
    * The View used to resolve the download responses.
    * @param user The user that sent the data request.
    * @param request The <code>HttpServletRequest</code> where to read parameters from.
    * @param response The <code>HttpServletResponse</code> connection to send data through.
    * @param filesBean The bean containing the files that are to be downloaded 
    */
       @Override
   public DataDisplayInterface getDataDisplay(final UserTO user,
                                              final HttpServletRequest request,
                                              final HttpServletResponse response,
                                              final RetrievalResultbean filesBean) {
       logger.info("Into NxsaProjectClassesFactory.getDataDisplay()");
       // Unlike the credentials and metadata views, this one uses the generic DataDisplay from the
       // shared module rather than an NXSA subclass, so download rendering follows the shared
       // behaviour.
       return new DataDisplay(user,request, response, filesBean);
   }
    
       @Override
    public MetadataErrorDisplayInterface getMetadataErrorDisplay(final HttpServletRequest servletRequest, 
                                                                 final HttpServletResponse servletResponse,
                                                                 final Exception errorException, 
                                                                 final String returnType) {
       logger.info("Into NxsaProjectClassesFactory.getMetadataErrorDisplay()");
        // Logs the exception before building the generic MetadataErrorDisplay; the return type
        // string is forwarded as given, without any check or default.
        logger.error("Exception caused the return of a MetadataErrorDisplayInterface()", 
                     errorException);
        return new MetadataErrorDisplay(servletRequest,
                                        servletResponse, 
                                        errorException, 
                                        returnType);
    }   
} // end of class
