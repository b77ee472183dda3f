package esac.archive.nxsa.sl.web.servlet.aio;

import esac.archive.nxsa.sl.web.servlet.data.DataHandlerServlet;

import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

public class NxsaDataHandlerAIOServlet extends DataHandlerServlet {  

	private static final long serialVersionUID = 8037365218883283540L;

	private static Logger logger = Logger.getLogger(NxsaDataHandlerAIOServlet.class);
		
	@Override
    public final void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException {
				
		logger.info("Into NxsaDataHandlerAIOServlet.doGet()");
		logger.info("-----------------------------");
		logger.info("Param list:");
		printParamMap(request);
		

		//CONVERT NXSA PARAMS TO XSA-PATTERN 
		try {
			PrettyFacesWrappedRequest wrappedRequest = new PrettyFacesWrappedRequest(request);

			
			//Translate the observationId coming from NXSA into parameters the core of 
			//of the CL can map to the database
			addObsnoTranslatedParam("obsno", request, wrappedRequest);					
			addTranslatedParam("instname", "INSTRUMENT", request, wrappedRequest);
			addTranslatedParam("expflag", "EXPOSURE_FLAG", request, wrappedRequest);
			addTranslatedParam("expno", "EXPOSURE_NUMBER", request, wrappedRequest);
						
			addTranslatedParam("name", "PRODUCT_TYPE", request, wrappedRequest);
			addTranslatedParam("datasubsetno", "DATA_SUBSET_NUMBER", request, wrappedRequest);
			addTranslatedParam("sourceno", "SOURCE_NUMBER", request, wrappedRequest);
			addTranslatedMultiParam("extension", "FILE_EXTENSION", request, wrappedRequest);
			addTranslatedParam("level", "LEVEL", request, wrappedRequest);
			addTranslatedParam("instmode", "INSTRUMENT_MODE", request, wrappedRequest);			
			
			addTranslatedParam("filter", "FILTER", request, wrappedRequest);
			addTranslatedParam("AIOUSER", "USERNAME", request, wrappedRequest);
			addTranslatedParam("AIOPWD", "PASSWORD", request, wrappedRequest);
			
			//Marks the request as coming from the AIO interface
			wrappedRequest.addParam("REQUESTOR_APP", "AIO");
			
			logger.info("-----------------------------");
			logger.info("Converted param list:");

			printParamMap(wrappedRequest);

			logger.info("-----------------------------");
			
			super.doGet(wrappedRequest, response);
			
		} catch (Exception e) {
			Exception invokingException = e;
			logger.error("[doGet]:  invokingException"
					+ invokingException.getMessage() + invokingException);
			if ((Exception) invokingException.getCause() != null)
				invokingException = (Exception) invokingException.getCause();
			invokingException.printStackTrace();
			throw new ServletException(invokingException);
		}

	}
	
	/**
	 * Special method to add an 'obsno' parameter, that can have 2 possible parameter names (slewId and obsDateNo) into the params list
	 * 
	 * @param key Name of the param key
	 * @param request original request
	 * @param wrappedRequest new wrapped request, to be sent into the super.doGet() method
	 */
	private void addObsnoTranslatedParam(String key, HttpServletRequest request, PrettyFacesWrappedRequest wrappedRequest) {
		String [] arrayValues = request.getParameterValues(key);
		if (arrayValues == null) {
			return;
		}
		for (String value : arrayValues) {
		    if (value != null) {   
		    	// if the obsno starts with 9, then is a SlewObservation
		    	if (value.startsWith("9")) {
		    		wrappedRequest.addArrayParam("SLEW_OBSERVATION_ID", (String[]) ArrayUtils.add(wrappedRequest.getParameterValues("SLEW_OBSERVATION_ID"), value));
		    	}else {
		    		// otherwise is an ObservationDateObservation
		    		wrappedRequest.addArrayParam("OBSERVATION_ID", (String[]) ArrayUtils.add(wrappedRequest.getParameterValues("OBSERVATION_ID"), value));
		    	}
		    } 
		}		
	}
	
	/**
	 * Adds a single parameter with a new key into the wrapped request
	 * @param key Name of key parameter in the original request
	 * @param newKey Name of key parameter if we have to change it in the new wrapped request
	 * @param request original request
	 * @param wrappedRequest new wrapped request, to be sent into the super.doGet() method
	 */
	private void addTranslatedParam(String key, String newKey, HttpServletRequest request, PrettyFacesWrappedRequest wrappedRequest) {
		String value = request.getParameter(key);
	    if (value != null) {
	    	wrappedRequest.addParam(newKey, value);
	    }		
	}
	
	/**
	 * Copies all the values of the [key] parameter as an array parameter [newKey] in the new wrapped request
	 * 
	 * @param key Name of key parameter in the original request
	 * @param newKey Name of key parameter if we have to change it in the new wrapped request
	 * @param request original request
	 * @param wrappedRequest new wrapped request, to be sent into the super.doGet() method
	 */
	private void addTranslatedMultiParam(String key, String newKey, HttpServletRequest request, PrettyFacesWrappedRequest wrappedRequest) {
				
		String [] arrayValues = request.getParameterValues(key);
		if (arrayValues != null) {

			for (String value : arrayValues) {
			    if (value != null) {   
			    	wrappedRequest.addArrayParam(newKey, arrayValues);
			    }
			}
		}
	}


	/**
	 * Returns the Set of all params in the request.
	 * In the logs, it prints all params EXCEPT the password ones 
	 * @param request request whose params are printed
	 * @return Set<String> of keys
	 */
	private Set<String> printParamMap(HttpServletRequest request) {
		
		// get a map with all params
		Map parameterMap = request.getParameterMap();
		
		// get the keys
		Set<String> keySet = parameterMap.keySet();
		
		// print all params
		for (String param : keySet) {				
			// hide the passwords in the logs
			String value = null;
			if (!param.equals("AIOPWD") && !param.equals("PASSWORD") ) {
				value = request.getParameter(param);			
			}
			else {
				value = "xxxxxxx";
			}
			logger.info("[param] " + param + " = " + value);
		}
		
		return keySet;
	}
}
