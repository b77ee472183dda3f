package esac.archive.nxsa.sl.web.servlet.data;

import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.modules.cl.aio.bean.DataContainer;
import esac.archive.absi.modules.cl.aio.bean.ProjectDetails;
import esac.archive.absi.modules.cl.aio.exceptions.NoResultsException;
import esac.archive.absi.modules.cl.aio.factory.ProjectClassesFactory;
import esac.archive.absi.modules.cl.aio.interfaces.DataDisplayInterface;
import esac.archive.absi.modules.cl.aio.interfaces.DataRequestErrorDisplayInterface;
import esac.archive.absi.modules.cl.aio.request.DataRequest;
import esac.archive.absi.modules.cl.aio.servlet.AIOServlet;
import esac.archive.absi.modules.cl.aio.util.Crypt;
import esac.archive.absi.modules.cl.aio.util.EnvironmentDefs;
import esac.archive.absi.modules.cl.aio.util.Translator;
import esac.archive.absi.modules.common.retrievalresultbean.RetrievalResultbean;
import esac.archive.nxsa.sl.web.util.UserUtils;

import java.io.IOException;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class DataHandlerServlet extends AIOServlet {

	private static final long serialVersionUID = -4631986463160655269L;
	
	// Log
	private static Logger logger = Logger.getLogger(DataHandlerServlet.class);
	
	/**
	 * Method called when some "doGet" is performed
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		ProjectClassesFactory myProjectClassesFactory = EnvironmentDefs.getProjectClassesFactory();
		
		//1 Translate the user request into a Generic Data container
		DataContainer dataContainerInput = Translator.getProductQuery(request);
		 logger.info("request traslated: " + dataContainerInput.getResultBean().size());

		//2 Get user details
		UserTO userTO = super.getUserDetails(request);
		
		if (request.getParameter("JSESSIONID") != null) {
			String secureSessionId = request.getParameter("JSESSIONID");		
			// We decrypt and validate it is a valid ONE
			try {
				StringTokenizer st = new StringTokenizer(new Crypt().decrypt(secureSessionId), "|");	
				int totalTokens = st.countTokens();
				if (totalTokens == 3) {					
					String username = st.nextToken();
					String encriptedPassword = st.nextToken();
					String hostNameTmp = st.nextToken();
	
					if (hostNameTmp.equals(EnvironmentDefs.getSERVERHOST())) {
						userTO.setUserName(username);
						userTO.setPassword(encriptedPassword,false);
					}
				}
			} catch (Exception ex) {
				logger.error("Secure session Id not valid!!!!");
			}
		}
		
		// Log the user action
		String requestorApp = request.getParameter("REQUESTOR_APP");
		if (requestorApp != null && requestorApp.equals("AIO")) {
			userTO.setOrigin("AIO");
			UserUtils.logUserAction(userTO, "AIO_DATA_DOWNLOAD", request);
		}else {
			userTO.setOrigin("UI");
			
			String retrievalType = request.getParameter("RETRIEVAL_TYPE");
		
			if (retrievalType != null && retrievalType.equals("POSTCARD")) {
				UserUtils.logUserAction(userTO, "POSTCARD_DOWNLOAD", request);
			}else {				
				UserUtils.logUserAction(userTO, "DIRECT_DATA_DOWNLOAD", request);
			}
		}
		
		//2 Get this project details from the environment params
		ProjectDetails projectDetails = new ProjectDetails(EnvironmentDefs.getPROJECT());
		
		RetrievalResultbean retrievalResultbean;
		try {
			if (requestorApp != null && requestorApp.equals("AIO")) {
				logger.info("Processing AIO request...");
			}else {
				logger.info("Processing UI data request...");
			}
			
			// 3 Process the data request (Classes from CORE)
			retrievalResultbean = processRequest (dataContainerInput, projectDetails, userTO);
			logger.info("Request processed with ID [" + retrievalResultbean.getReqID() + "]");
			
				
			if ((retrievalResultbean.getDataLocationsArray() == null) ||
				(retrievalResultbean.getDataLocationsArray().size() == 0)) {
					throw new NoResultsException("Results not found");
			};

			//10 Send the result to the client 
			DataDisplayInterface dataDisplay;		
			dataDisplay = myProjectClassesFactory.getDataDisplay(userTO, request, response, retrievalResultbean);
			
			logger.info("Sending data back to the client... (calling dataDisplay.show() method)");
			dataDisplay.show();
			logger.info("Data sent successfully for request ID [" + retrievalResultbean.getReqID() + "]");

		}
		// Any exception - log it and show the error display
		catch (Throwable t) {
						
			Exception invokingException;
			try {
				invokingException = (Exception) t;    			    			
				if (t.getCause() != null)
					invokingException = (Exception) t.getCause();                
			}catch (ClassCastException cc) {
				invokingException = new Exception(t);
			}
			
	    	logger.error("Exception during DataRequest result display:", invokingException);
	    	
	    	DataRequestErrorDisplayInterface dataRequestErrorDisplay = null;
			// create ErrorDisplay Class
	    	dataRequestErrorDisplay = myProjectClassesFactory.getDataErrorDisplay(this, request, response, invokingException);
	    	
	    	try {
	    		dataRequestErrorDisplay.show(); // Print error message
	    	}catch (Exception e2){
	    		logger.error("Exception showing DataRequest:", e2);
	    	}    	
	    } 
	}

	/**
	 * Processes the user request, returning a RetrivalResultbean with the result.
	 * 
	 * @param dataContainerInput Bean container with all request variables (obs.no, obsdateno, extension, qstring, etc)
	 * @param projectDetails Instance with details of this project
	 * @param userTO Instance with the user session details
	 * @return RetrivalResultBean with list of results
	 * @throws Exception
	 */
	public RetrievalResultbean processRequest (DataContainer dataContainerInput, ProjectDetails projectDetails, UserTO userTO) throws Exception{

		//1 Process the user request (classes from CORE)
		DataRequest dataRequest = new DataRequest(dataContainerInput, projectDetails, userTO);
		dataRequest.execute();
		
		return dataRequest.getRetrievalResultbean();
	}
		
		
	/**
	 * From the request parameters, returns the values of the first one whose name matches [key], ignoring case
	 * @param request The request sent by the client, parsed to an HttpServletRequest
	 * @param key The 'key' of the param (compared case-insensitively)
	 * @return The values of the parameter as a String[], or an array with one empty string if not found
	 */
	public static String[] getValueNotNullMultipleValues(HttpServletRequest request, String key){
		String[] returnArray = new String[1];
		returnArray[0] = "";
		
		for (Enumeration parameters = request.getParameterNames();parameters.hasMoreElements();){
			String thisKey = (String) parameters.nextElement();
			if (thisKey.toUpperCase().equals(key.toUpperCase())) {
				return request.getParameterValues(thisKey);
			}
		}
		
		return returnArray;
	}
			
}
