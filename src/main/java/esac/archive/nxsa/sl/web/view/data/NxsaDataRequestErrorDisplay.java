package esac.archive.nxsa.sl.web.view.data;

import esac.archive.absi.modules.cl.aio.bean.ErrorBean;
import esac.archive.absi.modules.cl.aio.view.DataRequestErrorDisplay;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The responsibility of this class is display the error in the most suitable
 * way depending on the protocol. <br> It extends DataRequestErrorDisplay and
 * returns the error codes/messages in plain text for non-HTTP protocols. <br>
 * 
 *
 */
public final class NxsaDataRequestErrorDisplay extends DataRequestErrorDisplay {

	/**
	 * Logger class. 
	 */
	private static Logger logger = Logger.getLogger(NxsaDataRequestErrorDisplay.class);		

	
	/**
	 * Constructor.
	 * @param invokingServlet HttpServlet
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 */
	public NxsaDataRequestErrorDisplay(HttpServlet invokingServlet,	HttpServletRequest request, HttpServletResponse response) {
		super(invokingServlet, request, response);
	}

	  
	/**
	 * Constructor.
	 * @param invokingServlet HttpServlet
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @param exception Exception
	 */
	public NxsaDataRequestErrorDisplay(HttpServlet invokingServlet,	HttpServletRequest request, HttpServletResponse response, Exception exception) {
		super(invokingServlet, request, response, exception);
	}
	

	
	/**
	 * 
	 * Shows the exception in the most suitable format depending on the
	 * protocol.
	 * 
	 * @throws Exception
	 */
	@Override
	public void show() throws Exception {
		// this.protocol is checked without regard to case. Null counts as HTTP.
		logger.info("[show]: Showing exception in the most suitable format depending on the Protocol [" + this.protocol +"]");

		// Default: If we do not know what protocol, we use HTTP
		if (this.protocol == null) {
			this.protocol = "HTTP";
		}

		// Only HTTP gets the inherited HTTP display. Every other protocol goes to displayHTML,
		// which sends a bare status code and plain-text message.
		if (this.protocol.toUpperCase().equals("HTTP")) {
			this.displayHTTP();
		}
		else {
			this.displayHTML();
		}


	}
	
    public void displayHTML() throws Exception {
    	logger.info("Displaying error for HTML");
    	// sendErrorResponse later replaces this with text/plain, so the client sees plain text.
    	this.response.setContentType("text/html");		    				    				
    	
    	ErrorBean errorBean = getErrorCode();
    	String exceptionMessage = errorException.getMessage();
    	// Any exception message containing "not found" is reported as the no-results code and
    	// message instead of the mapped error.
    	if(exceptionMessage != null && exceptionMessage.contains("not found")){
    		errorBean.setCode(NO_RESULTS_CODE);
    		errorBean.setMessage(NO_RESULTS_MESSAGE);
    	}
		logger.info("Sending response error with code");
    	this.sendErrorResponse(this.response, errorBean.getCode(),  errorBean.getMessage());
    }
    
    /**
     * Set proper error response
     * 
     * @param response
     * @param statusCode
     * @param errorMsg
     * @throws IOException
     */
    private void sendErrorResponse(HttpServletResponse response, int statusCode, String errorMsg) throws IOException {
    	// get the writer
    	PrintWriter out = response.getWriter();
    	// The writer is already obtained, so under the Servlet rules this can still change the
    	// type but no longer the character encoding.
    	response.setContentType("text/plain");
    	// set the error status
    	response.setStatus(statusCode);
    	// send the error message

    		try {
        		out.print(errorMsg);
			} catch (Exception e) {
				logger.log(Level.ERROR, "Exception writing HTTP response object", e);
			} finally {
				// Closing the writer commits the response, so nothing more can be written or set
				// after this method returns.
				try {
	        		out.flush();
					out.close();
				} catch (Exception e) {
					logger.log(Level.ERROR, "Exception closing PrintWriter", e);
				}
			}
    	
    }

}
