/*
 * Serves the fluxed spectrum of one observation as JSON. doGet checks the OBSERVATION_ID and
 * OBS_IMAGE_TYPE parameters, runs a product DataRequest for the user, maps the first returned URL
 * onto a local PPS or MTPPS path, and reads the fluxed extension of that FITS file. Its entries
 * are sorted by channel through ExtensionComparator and the usable ones are written as the data
 * array. createRgsSourceQueryBean then looks up the source's RA and DEC, which are appended when
 * found. doPost hands every request to doGet, and getValueNotNull and jsonString supply parameter
 * reading and string escaping.
 */
package esac.archive.nxsa.sl.web.servlet.fits.fluxed;

import esac.archive.absi.interfaces.common.entitymodel.Attribute;
import esac.archive.absi.interfaces.common.entitymodel.LiteralType;
import esac.archive.absi.interfaces.common.resultbean.IResultBean;
import esac.archive.absi.interfaces.common.resultbean.IResultBeanItem;
import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.modules.cl.aio.bean.DataContainer;
import esac.archive.absi.modules.cl.aio.bean.ProjectDetails;
import esac.archive.absi.modules.cl.aio.exceptions.NoResultsException;
import esac.archive.absi.modules.cl.aio.factory.ProjectClassesFactory;
import esac.archive.absi.modules.cl.aio.request.DataRequest;
import esac.archive.absi.modules.cl.aio.servlet.AIOServlet;
import esac.archive.absi.modules.cl.aio.util.Crypt;
import esac.archive.absi.modules.cl.aio.util.EnvironmentDefs;
import esac.archive.absi.modules.cl.aio.util.Translator;
import esac.archive.absi.modules.common.querybean.AttributeItem;
import esac.archive.absi.modules.common.querybean.Comparison;
import esac.archive.absi.modules.common.querybean.Condition;
import esac.archive.absi.modules.common.querybean.Conjunction;
import esac.archive.absi.modules.common.querybean.LiteralItem;
import esac.archive.absi.modules.common.querybean.QueryBean;
import esac.archive.absi.modules.common.querybean.SelectionItem;
import esac.archive.absi.modules.common.querybean.exceptions.InvalidLiteralItemException;
import esac.archive.absi.modules.common.retrievalresultbean.RetrievalResultbean;
import esac.archive.absi.modules.common.skycoords.AngleUnit;
import esac.archive.nxsa.common.entitymodel.EObservation;
import esac.archive.nxsa.common.entitymodel.ERgsSource;
import esac.archive.nxsa.sl.web.util.ConfigProperties;
import esac.archive.nxsa.sl.web.util.geometry.GeometryUtils;
import esac.archive.nxsa.xingest.ingestor.pps.fits.IBinaryTableEntry;
import esac.archive.nxsa.xingest.ingestor.pps.fits.rgs.RgsFluxedFits;
import esac.archive.nxsa.xingest.ingestor.pps.fits.rgs.ext.RgsFluxedEntry;
import esac.archive.nxsa.xingest.ingestor.pps.fits.rgs.ext.RgsFluxedExtension;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ReadFitsRgsFluxedServlet extends AIOServlet {

	private static final long serialVersionUID = 1L;

	//Logger
	private static Logger logger = Logger.getLogger(ReadFitsRgsFluxedServlet.class);

	/**
	 * The same Attribute instances are used three ways: as selected columns and filter terms in
	 * createRgsSourceQueryBean, and as keys when the coordinates are read back from the result
	 * map.
	 */
	protected static final Attribute ATTRIBUTE_OBSERVATION_ID = EObservation.getInstance().OBSERVATION_ID;
	protected static final Attribute ATTRIBUTE_RA_OBJ = ERgsSource.getInstance().RA_OBJ;
	protected static final Attribute ATTRIBUTE_DEC_OBJ = ERgsSource.getInstance().DEC_OBJ;
	protected static final Attribute ATTRIBUTE_SRC_NUM = ERgsSource.getInstance().SRC_NUM;

	/**
	 * Read once when the class loads. OBS_RGS_FLUXED_MT requests resolve files under MTPPS_DIR and
	 * all other accepted types under PPS_DIR.
	 */
	private static final String PPS_DIR 		= ConfigProperties.getProperty("pps.dir");
	private static final String MTPPS_DIR 	= ConfigProperties.getProperty("mtpps.dir");

	public final void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException{


		logger.info("[ReadFitsFluxedServlet] Into read fits servlet");
		// Number formatter, one per request
		NumberFormat formatter = new DecimalFormat("#.#####");

		ProjectClassesFactory pcf = EnvironmentDefs.getProjectClassesFactory();
		
		// The servlet map holds String[] values. getValueNotNull takes the first one and turns a
		// missing parameter into "", which the checks below then reject.
		Map<String, String> parameterMap = request.getParameterMap();
		
		// Reading the observation id
		String observationId = getValueNotNull(parameterMap,"OBSERVATION_ID");

		// Check observation id is correct.
		if(observationId.length() != 10){
			throw new ServletException("Error: Invalid input parameter 'OBSERVATION_ID'. Lenght should be 10.");
		}
		
		// Reading the obs_image_type
		String obsImageType = getValueNotNull(parameterMap,"OBS_IMAGE_TYPE");

		// Check obs_image_type
		if( 
			!obsImageType.equals("OBS_RGS_FLUXED") &&
		  !obsImageType.equals("OBS_RGS_FLUXED_2") &&
      !obsImageType.equals("OBS_RGS_FLUXED_3") &&
      !obsImageType.equals("OBS_RGS_FLUXED_MT")
		)
		{
			throw new ServletException("Error: Invalid input parameter 'OBS_IMAGE_TYPE'. It has to be OBS_RGS_FLUXED or OBS_RGS_FLUXED_2 or OBS_RGS_FLUXED_3 or OBS_RGS_FLUXED_MT");
		}
		


		DataContainer dataContainerInput = Translator.getProductQuery(request);

		logger.info("request traslated: " + dataContainerInput.getResultBean().size());
		// Recreate UserTO
		UserTO user = super.getUserDetails(request);

		logger.info("[ReadFitsFluxedServlet] User is " + user.getUserName());
		
		// The optional JSESSIONID parameter carries an encrypted user|password|host triple. It
		// replaces the user's name and password only when there are exactly three tokens and the
		// host equals this server. Any decryption or parsing failure is only logged, which leaves
		// the user from getUserDetails. This must come before the DataRequest, which runs as this
		// user, and the private-file check below compares against the name set here.
		if (request.getParameter("JSESSIONID") != null) {
			
			String secureSessionId = request.getParameter("JSESSIONID");

				try {
					StringTokenizer st = new StringTokenizer(new Crypt().decrypt(secureSessionId), "|");
					int totalTokens = st.countTokens();
					if (totalTokens == 3) {
						String username = st.nextToken();
						String encriptedPassword = st.nextToken();
						String hostNameTmp = st.nextToken();

						if (hostNameTmp.equals(EnvironmentDefs.getSERVERHOST())) {
							user.setUserName(username);
							user.setPassword(encriptedPassword, false);
						}
					}
				} catch (Exception cryptE) {
					logger.error("Secure session Id not valid!!!!");
				}
		}

		user.setOrigin("UI");

		ProjectDetails projectDetails = new ProjectDetails(
				EnvironmentDefs.getPROJECT());

		try{
			DataRequest dataRequest = new DataRequest(dataContainerInput, projectDetails, user);
			dataRequest.execute();
			
			RetrievalResultbean result = dataRequest.getRetrievalResultbean();
			logger.info("Request processed with ID [" + result.getReqID() + "]"); 
			// A null or empty location list raises NoResultsException, which the outer catch
			// rethrows as the generic FITS-read ServletException. Only the first location is used.
			if (result.getDataLocationsArray() == null || result.getDataLocationsArray().size() == 0){
				throw new NoResultsException("Results not found");
			}
			
			// Getting the spectral file 

			URL fitsLocation  = (URL) result.getDataLocationsArray().get(0);
			String location = fitsLocation.getFile();
			logger.info("File is: "+location);

			String filePath = "";		
			// A private file is accepted only when the returned location contains the caller's
			// user name. Any other location is refused.
			String path = obsImageType.equals("OBS_RGS_FLUXED_MT")?MTPPS_DIR:PPS_DIR;			
						
      if(location.contains("ftp_public")){
        
        // The path keeps the five characters before the slash that opens the observation id. For
        // example, a location ending ".../abcd/0123456789/f.FTZ" yields path +
        // "/abcd/0123456789/f.FTZ". If the id is absent, indexOf gives -1, substring(-6) throws,
        // and the outer catch turns that into a ServletException.
        filePath = path+location.substring(location.indexOf("/"+observationId+"/")-5);
        logger.info("Public spectrum file : "+filePath);
        
      }else if(location.contains("ftp-redirect") && location.contains(user.getUserName())){

        filePath = path+location.substring(location.indexOf("/"+observationId+"/")-5);
        logger.info("Private spectrum file : "+filePath);
        
      }else{
      	throw new ServletException("Error trying to read the FITS file.");
      }
      
      // Reading the fits
      
      File inputFile = new File(filePath);
      RgsFluxedFits rgsFluxedFits = null;
      
      // The file must exist on this server's disk; otherwise the request ends with the generic
      // ServletException.
      if(inputFile != null && inputFile.exists()){
      	
      	rgsFluxedFits = new RgsFluxedFits(inputFile);
      	rgsFluxedFits.populateExtensions();
      	
	     	if(rgsFluxedFits == null){
	     		return;
	     	}
	      
	    	RgsFluxedExtension rgsFluxedExt = rgsFluxedFits.getFluxedExtension();
	    	// With this comparator the TreeSet orders entries by ascending channel and keeps only
	    	// one entry per channel value. An entry with a null channel makes the comparison
	    	// throw, which ends the request through the outer catch.
	    	TreeSet<IBinaryTableEntry> orderExtension = new TreeSet<IBinaryTableEntry>(new ExtensionComparator());
	    	orderExtension.addAll(rgsFluxedExt.getEntrySet());
	      
	    	String content = "";
	    	int size = 0;
	    	
	    	for(IBinaryTableEntry rgsFluxedEntry: orderExtension){
	    		RgsFluxedEntry item = (RgsFluxedEntry)rgsFluxedEntry;
	    		
	    		// Entries whose channel or flux is null or NaN are left out and not counted in
	    		// total. A null or NaN error is written as "-". All three values go out as JSON
	    		// strings, e.g. {"channel":"12.5","flux":"0.003","error":"-"}.
	    		if(item.getChannel() != null && !item.getChannel().isNaN() &&
	    			item.getFlux() != null  && !item.getFlux().isNaN()
	    		){
    			
	    			content += "{";

	    			content += "\"" + "channel" + "\"" + ":" + "\""  + item.getChannel().doubleValue() + "\"" + ",";
	    			content += "\"" + "flux" + "\"" + ":" + "\""  + item.getFlux().doubleValue() + "\"" + ",";
	    			
	    			if(item.getError() != null && !item.getError().isNaN()){
	    				content += "\"" + "error" + "\"" + ":" + "\""  + item.getError().doubleValue() + "\"";
	    			}else{	    				
	    				content += "\"" + "error" + "\"" + ":" + "\""  + "-" + "\"";
	    			}
	    				
	    			content += "}" + ",";

	    			size++;
	    		}

	    	}
	      
	      // Drop the trailing separator, if any entry was written
	      if(!content.isEmpty()){
	        // Every written entry ends with "},", so cutting at the last comma removes exactly
	        // that trailing separator.
	        content = content.substring(0, content.lastIndexOf(","));  
	      }
	  		response.setContentType("application/json");
	  		response.setCharacterEncoding("UTF-8");
	  		
	  		PrintWriter out = response.getWriter();

	  		// The object is {"total":n,"data":[...],"observationId":...,"sourceId":...}, followed
	  		// by optional ra/raSexag and dec/decSexag pairs. Each optional pair prints its own
	  		// leading comma, so the object stays well-formed whichever pairs are present.
	  		out.println("{\"total\":" + size +","+ "\"" + "data" + "\""+":" + "[");
	  		out.println(content);
	  		out.println("]");
	  		out.println(",");
	  		out.println("\"observationId\":\""+jsonString(observationId)+"\"");
        out.println(",");
        // From the file
        String filename = inputFile.getName();        
        // The source id is the three characters just before ".FTZ" in the file name, so "x01A.FTZ"
        // gives "01A". createRgsSourceQueryBean reads it as hexadecimal.
        String sourceId = filename.substring(filename.indexOf(".FTZ")-3, filename.indexOf(".FTZ"));
        out.println("\"sourceId\":\""+jsonString(sourceId)+"\"");
        
        
  			// Failures of the coordinate lookup, including a source id that is not hexadecimal,
  			// are only logged. The JSON is still closed by the final brace and returned without
  			// coordinates.
  			try{
					QueryBean rgsCoordQueryBean = createRgsSourceQueryBean(observationId,sourceId);
		
					IResultBean rgsCoordResultBean = pcf.getServer().doExecuteQuery(rgsCoordQueryBean, user);
					List<IResultBeanItem> resultBeanItems = rgsCoordResultBean.getResultBeanItems();
					
					if(resultBeanItems != null && resultBeanItems.size() > 0){
						logger.log(Level.INFO, "Looking for RA and DEC for obsId " + observationId + " and sourceId " + sourceId + ". Found: " + resultBeanItems.size());
						// Only the first result row is used.
						Map<Attribute, Object> attributeMap = resultBeanItems.get(0).getAttributes();
						// Getting the RA
						Double ra = (Double)attributeMap.get(ATTRIBUTE_RA_OBJ);
						if(ra != null) {
			                out.println(",");
			                out.println("\"ra\":\"" + formatter.format(ra) + "\"");
			                out.println(",");
			                // The degree value is scaled by the degrees-to-hours factor before
			                // sexagesimal formatting, while the decimal "ra" field above stays
			                // unscaled.
			                out.println("\"raSexag\":\"" + GeometryUtils.formatDecimalRa(new BigDecimal(ra * AngleUnit.convert(AngleUnit.DEGREES, AngleUnit.HOURS)), true) + "\"");
						}
		                
			            // Getting the DEC
		                Double dec = (Double)attributeMap.get(ATTRIBUTE_DEC_OBJ);
						if(dec != null) {
			                out.println(",");
			                out.println("\"dec\":\"" + formatter.format(dec) + "\"");
			                out.println(",");
			                // The sexagesimal declination text may contain double quotes, which
			                // are escaped here so the JSON string stays intact.
			                out.println("\"decSexag\":\"" + GeometryUtils.formatDecimalDec(new BigDecimal(dec), true).replace("\"", "\\\"") + "\"");
						}
					}
				}catch(Exception ex){
					logger.info("The ra and dec has not been found.");
				}

	  			out.println("}");
	      	out.flush();
	      }else{
	      	throw new ServletException("Error trying to read the FITS file.");
	      }
      	
      }catch(Exception ex){
      	// Any exception in the block, including the ServletExceptions thrown above, reaches the
      	// container rewrapped with this one message and the original as cause.
      	throw new ServletException("Error trying to read the FITS file.", ex);
      }

  }
	
	/**
	 * Request handling
	 */
	 public final void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
	   // POST parameters are handled exactly like GET ones.
	   doGet(req, resp);
	 }

	/**
	 * Create query bean for the RGS source coordinates
	 * @throws ParseException 
	 */
	protected QueryBean createRgsSourceQueryBean(String observationId, String sourceId) throws InvalidLiteralItemException, ParseException {
		
		QueryBean rgsSourceQueryBean = new QueryBean();
		
		// Parsed as base 16 to match the integer SRC_NUM column, so "01A" becomes 26. A
		// non-hexadecimal id throws NumberFormatException.
		Integer decimalSourceId = Integer.parseInt(sourceId, 16);
	
        // Attributes to be retrieved
		rgsSourceQueryBean.setSelectionItems(
                new ArrayList<SelectionItem>() {{
                    add(new AttributeItem(ATTRIBUTE_OBSERVATION_ID));    
                    add(new AttributeItem(ATTRIBUTE_RA_OBJ));
                    add(new AttributeItem(ATTRIBUTE_DEC_OBJ));
                    add(new AttributeItem(ATTRIBUTE_SRC_NUM));
                }});
        
		rgsSourceQueryBean.setDistinct(true);
		// Both equalities must hold: the observation id is compared as a string and the source
		// number as an integer. setDistinct drops repeated rows.
		rgsSourceQueryBean.setSearchFilter(new Conjunction(new ArrayList<Condition>(){{
			add(new Comparison(
					Comparison.Type.EQ, 
					new AttributeItem(ATTRIBUTE_OBSERVATION_ID), 
					new LiteralItem(observationId, LiteralType.STRING)
			));			
			add(new Comparison(
					Comparison.Type.EQ, 
					new AttributeItem(ATTRIBUTE_SRC_NUM), 
					new LiteralItem(decimalSourceId, LiteralType.INTEGER)
			));			
		}}));
		
		return rgsSourceQueryBean;
	}
	
	/**
	 * Encodes a value for use inside a JSON string literal.
	 */
	private static String jsonString(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * @param map the servlet parameters.
	 * @param key the name parameter.
	 * @return the value of key parameter.
	 */
	public static String getValueNotNull(Map map, String key) {
		// A String[] entry yields its first element. If the map holds a plain String, the cast
		// throws ClassCastException and the catch returns that String. An absent key yields "".
		String returnValue = "";
		try {
			String[] values = (String[]) map.get(key);
			if (values == null)
				return "";
			returnValue = values[0];
		} catch (Exception e) {
			String value = (String) map.get(key);
			if (value == null)
				return "";
			returnValue = value;
		}
		return returnValue;
	}
	
	/**
	 * Float.compareTo puts NaN after every number and -0.0 before 0.0, so NaN channels sort last,
	 * and doGet skips them later. Entries with equal channels compare as 0.
	 */
	class ExtensionComparator implements Comparator<IBinaryTableEntry>{
		/**
		* Compare two extension elements with channel field.
		* If channelA< channelB, returns -1
		* If channelA>channelB, returns 1
		* If channelA=channelB, returns 0
		*/
		 @Override
		 public int compare(IBinaryTableEntry entryA, IBinaryTableEntry entryB) {
		 	Float channelA = ((RgsFluxedEntry)entryA).getChannel();
		 	Float channelB = ((RgsFluxedEntry)entryB).getChannel();
		 	return channelA.compareTo(channelB);
		 }
		
	}

}
