/*
 * Lists, as a JSON object with a total and a data array, the download query strings of an
 * observation's PPS and moving target PPS FITS files. doGet validates OBSERVATION_ID and REV,
 * builds folder paths from both configured roots, then calls addFile once per instrument product.
 * addFile looks each wildcard pattern up in its folder and appends query strings to the shared
 * urls field. doGet resets that field first, so addFile and addMovingTargetFilesIfExist only work
 * after that reset. The query bean builder and the time comparator stand apart from this request
 * path.
 */
package esac.archive.nxsa.sl.web.servlet.js9;

import esac.archive.absi.interfaces.common.entitymodel.Attribute;
import esac.archive.absi.interfaces.common.entitymodel.LiteralType;
import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.modules.cl.aio.servlet.AIOServlet;
import esac.archive.absi.modules.cl.aio.util.EnvironmentDefs;
import esac.archive.absi.modules.common.querybean.AttributeItem;
import esac.archive.absi.modules.common.querybean.Comparison;
import esac.archive.absi.modules.common.querybean.Condition;
import esac.archive.absi.modules.common.querybean.Conjunction;
import esac.archive.absi.modules.common.querybean.LiteralItem;
import esac.archive.absi.modules.common.querybean.QueryBean;
import esac.archive.absi.modules.common.querybean.SelectionItem;
import esac.archive.absi.modules.common.querybean.exceptions.InvalidLiteralItemException;
import esac.archive.nxsa.common.entitymodel.EExposureImage;
import esac.archive.nxsa.common.entitymodel.EObservation;
import esac.archive.nxsa.sl.web.util.ConfigProperties;
import esac.archive.nxsa.xingest.ingestor.pps.fits.IBinaryTableEntry;
import esac.archive.nxsa.xingest.ingestor.pps.fits.epic.ext.EpicFbktEntry;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Returns, as JSON, the URLs of the PPS and moving target PPS files of an observation that can be shown in JS9.
 */
public class GetJS9VisibleUrlsServlet extends AIOServlet {
	
	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/** The logger. */
	private static Logger logger = Logger.getLogger(GetJS9VisibleUrlsServlet.class);
	
	/** The Constant ATTRIBUTE_OBSERVATION_ID. */
	protected static final Attribute ATTRIBUTE_OBSERVATION_ID = EObservation.getInstance().OBSERVATION_ID;
	
	/** The Constant ATTRIBUTE_REVOLUTION. */
	protected static final Attribute ATTRIBUTE_REVOLUTION = EObservation.getInstance().REVOLUTION;
	
	/** The Constant ATTRIBUTE_PROPRIETARY_END_DATE. */
	protected static final Attribute ATTRIBUTE_PROPRIETARY_END_DATE = EObservation.getInstance().PROPRIETARY_END_DATE;
	
	/** The Constant ATTRIBUTE_FITS_BKG_LOCATION. [EExposureImage] */
	protected static final Attribute ATTRIBUTE_FITS_BKG_LOCATION = EExposureImage.getInstance().FITS_LOCATION_BKG;

	/** The PPS directory */
	private static final String PPS_DIR =  ConfigProperties.getProperty("pps.dir");
	
	/** The MT_PPS directory */
	private static final String MTPPS_DIR =  ConfigProperties.getProperty("mtpps.dir");
	
	/** The URLs found for the request being answered: doGet answers one request at a time. */
	private List<String> urls;
    /**
     * Product names put into the moving target file pattern; their order is the order their
     * entries take in the JSON data array.
     */
    private static List<String> MT_FILES = Arrays.asList("OIMAGE","3COLIM","OEXPMP","OBKGMP","OSNSMP");
	
	
	
	/**
	 * Synchronized because urls is an instance field rebuilt on each request; two requests at once
	 * would otherwise clear or fill each other's list. Example: OBSERVATION_ID=0123456789 and
	 * REV=12 give revolution 0012 and the folder PPS_DIR/0012/0123456789/.
	 */
	@Override
	public final synchronized void doGet(final HttpServletRequest request, final HttpServletResponse response)
					throws ServletException, IOException {
		logger.info("[GetJS9VisibleUrlsServlet] Into get url");
		//Gets the ProjectClassesFactory
        EnvironmentDefs.getProjectClassesFactory();
        
        final UserTO userTO = super.getUserDetails(request);
		logger.info("[GetJS9VisibleUrlsServlet] User is "+userTO.getUserName());
		// The servlet parameter map holds String[] values; getValueNotNull takes the first value,
		// or "" when the parameter is absent.
		Map<String, String> parameterMap = request.getParameterMap();
		//get OBS id
		String observationId = getValueNotNull(parameterMap, "OBSERVATION_ID");
		//get revolution
		String revolution = getValueNotNull(parameterMap, "REV");
		
		//checking observation
		if (observationId.length()!=10){
			// A missing OBSERVATION_ID arrives here as "" and fails this length check.
			throw new ServletException("Error: Invalid input parameter 'OBSERVATION_ID'. Lenght should be 10.");
		}
		// Rejects separators, wildcards and dot names, so the id can neither leave the revolution
		// folder nor widen the file patterns built from it.
		if (!isPlainFileName(observationId)){
			throw new ServletException("Error: Invalid input parameter 'OBSERVATION_ID'.");
		}
		//check revolution
		if (revolution.length()>4){
			// Only the length is checked here; a REV that is empty or not a number makes
			// Integer.parseInt below throw NumberFormatException.
			throw new ServletException("Error: Invalid input parameter 'REV'. Lenght should be 4.");
		}
		//pad rev with 0 when less than 4 digits
		revolution = String.format("%04d", Integer.parseInt(revolution));

		// Initialize the url List for found files
		urls = new ArrayList<String>();
		
		// Sub-folders add another "/", giving paths such as ".../0123456789//EP/"; java.io.File
		// collapses the doubled separator.
		String obsfolder = PPS_DIR + "/" + revolution + "/" + observationId + "/";
		//Check urls

		//EP/
		String epFolder = obsfolder + "/EP/";
		//oimage
		String patternOIMAGE = "P" + observationId + "EPX*OIMAGE*.FTZ"; 
		// Each entry is a query string rather than a full URL; the wildcard parts of the pattern
		// let any exposure or version match.
		String urlOIMAGE = "obsno=" + observationId + "&name=OIMAGE&level=PPS&extension=FTZ";
		addFile(epFolder, patternOIMAGE, urlOIMAGE);
		//3colim
		String pattern3COLIM = "P" + observationId + "EPX*3COLIM*.FTZ"; 
		String url3COLIM = "obsno=" + observationId + "&name=3COLIM&level=PPS&extension=FTZ";
		addFile(epFolder, pattern3COLIM, url3COLIM);
		//oexpmp
		String patternOEXPMP = "P" + observationId + "EPX*OEXPMP*.FTZ"; 
		String urlOEXPMP = "obsno=" + observationId + "&name=OEXPMP&level=PPS&extension=FTZ";
		addFile(epFolder, patternOEXPMP, urlOEXPMP);
		//obkgmp
		String patternOBKGMP = "P" + observationId + "EPX*OBKGMP*.FTZ"; 
		String urlOBKGMP = "obsno=" + observationId + "&name=OBKGMP&level=PPS&extension=FTZ";
		addFile(epFolder, patternOBKGMP, urlOBKGMP);
		//osnsmp
		String patternOSNSMP = "P" + observationId + "EPX*OSNSMP*.FTZ"; 
		String urlOSNSMP = "obsno=" + observationId + "&name=OSNSMP&level=PPS&extension=FTZ";
		addFile(epFolder, patternOSNSMP, urlOSNSMP);
		
		// PN folder
		String pnFolder = obsfolder + "/PN/";
		//pi evli
		String patternPIEVLI = "P" + observationId + "PN*PIEVLI*.FTZ"; 
		String urlPIEVLI = "obsno=" + observationId + "&name=PIEVLI&level=PPS&extension=FTZ";
		addFile(pnFolder, patternPIEVLI, urlPIEVLI);
		
		//M1 folder
		String m1Folder = obsfolder + "/M1/";
		//mi evli
		String patternMIEVLI1 = "P" + observationId + "M1*MIEVLI*.FTZ"; 
		// MIEVLI is shared by both MOS cameras, so instname tells the M1 and M2 entries apart.
		String urlMIEVLI1 = "obsno=" + observationId + "&name=MIEVLI&instname=M1&level=PPS&extension=FTZ";
		addFile(m1Folder, patternMIEVLI1, urlMIEVLI1);
		
		//M2 folder
		String m2Folder = obsfolder + "/M2/";
		//mi evli
		String patternMIEVLI2 = "P" + observationId + "M2*MIEVLI*.FTZ"; 
		String urlMIEVLI2 = "obsno=" + observationId + "&name=MIEVLI&instname=M2&level=PPS&extension=FTZ";
		addFile(m2Folder, patternMIEVLI2, urlMIEVLI2);		
		
		//OM folder
		String omFolder = obsfolder + "/OM/";
		//OM
		String patternOM_V = "P" + observationId + "OMX*SIMAGV*.FTZ"; 
		// One lookup per OM filter image (V, B, U, L, M, S, W); several matches for one filter are
		// handled by the SIMAG branch of addFile.
		String urlOM_V = "obsno=" + observationId + "&name=SIMAGV&level=PPS&expflag=X&extension=FTZ";
		addFile(omFolder, patternOM_V, urlOM_V);
		String patternOM_B = "P" + observationId + "OMX*SIMAGB*.FTZ"; 
		String urlOM_B = "obsno=" + observationId + "&name=SIMAGB&level=PPS&expflag=X&extension=FTZ";
		addFile(omFolder, patternOM_B, urlOM_B);
		String patternOM_U = "P" + observationId + "OMX*SIMAGU*.FTZ"; 
		String urlOM_U = "obsno=" + observationId + "&name=SIMAGU&level=PPS&expflag=X&extension=FTZ";
		addFile(omFolder, patternOM_U, urlOM_U);
		String patternOM_L = "P" + observationId + "OMX*SIMAGL*.FTZ"; 
		String urlOM_L = "obsno=" + observationId + "&name=SIMAGL&level=PPS&expflag=X&extension=FTZ";
		addFile(omFolder, patternOM_L, urlOM_L);
		String patternOM_M = "P" + observationId + "OMX*SIMAGM*.FTZ"; 
		String urlOM_M = "obsno=" + observationId + "&name=SIMAGM&level=PPS&expflag=X&extension=FTZ";
		addFile(omFolder, patternOM_M, urlOM_M);
		String patternOM_S = "P" + observationId + "OMX*SIMAGS*.FTZ"; 
		String urlOM_S = "obsno=" + observationId + "&name=SIMAGS&level=PPS&expflag=X&extension=FTZ";
		addFile(omFolder, patternOM_S, urlOM_S);
		String patternOM_W = "P" + observationId + "OMX*SIMAGW*.FTZ"; 
		String urlOM_W = "obsno=" + observationId + "&name=SIMAGW&level=PPS&expflag=X&extension=FTZ";
		addFile(omFolder, patternOM_W, urlOM_W);		

		// Runs after the PPS lookups, so moving target entries follow the PPS ones in the output.
		addMovingTargetFilesIfExist(revolution, observationId);
		
		// prepare json stuff
		// set the type
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		// total is the list size and counts every entry, including any that the loop below skips.
		out.println( "{"+"\"total\":"+ urls.size() + "," +"\""+  "data" + "\":"+"["  );
		String content="";
		for (String url: urls){
			if (url == null || url.equals("")){
				continue;
			}
			// Each entry is quoted and followed by a comma; the last comma is trimmed below.
			content = content + "\"" + escapeJson(url) + "\"" +",";
		}
		// With no URLs content stays empty and the response is {"total":0,"data":[ ]} spread over
		// several lines.
		if (content.lastIndexOf(",") !=-1){
			content = content.substring(0, content.lastIndexOf(",") );
		}
		out.println(content);
		out.println("]");
		out.println("}");
		out.flush();
	}
	
	/**
	 * Example: "../1234567" fails on '/', and "0123456789" passes. The final getName comparison is
	 * a last check that the value has no path part at all.
	 */
	private static boolean isPlainFileName(String value){
		if (value.indexOf('/') != -1 || value.indexOf('\\') != -1 || value.indexOf(File.separatorChar) != -1
				|| value.indexOf('*') != -1 || value.indexOf('?') != -1
				|| value.equals(".") || value.equals("..")){
			return false;
		}
		return new File(value).getName().equals(value);
	}
	
	private static String escapeJson(String value){
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()){
			if (c == '"' || c == '\\'){
				sb.append('\\').append(c);
			} else if (c < 0x20){
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	private void addMovingTargetFilesIfExist(String revolution, String observationId){
		String obsfolder = MTPPS_DIR + "/" + revolution + "/" + observationId + "/";
		String patternFileName = "P" + observationId + "EPX*@name@*.@ext@";
		String patternUrl = "obsno=" + observationId + "&name=@name@&level=" + "MT_PPS" + "&extension=@ext@";
		//EP/
		String epFolder = obsfolder + "/EP/";
		String extension = "FTZ";
		//moving target EP files
		for (String mtFile: MT_FILES){
			String mtFilePattern = patternFileName.replace("@name@", mtFile).replace("@ext@", extension);
			String mtUrlPattern = patternUrl.replace("@name@", mtFile).replace("@ext@", extension);
			addFile(epFolder, mtFilePattern,  mtUrlPattern);
		}
	}
	

	/**
	 * POST requests take the same parameters and pass through the synchronized doGet.
	 */
	@Override
	public final void doPost(final HttpServletRequest req, final HttpServletResponse resp)
					throws ServletException, IOException {
		this.doGet(req, resp);
	}

	/**
	 * Gets the value not null.
	 *
	 * @param map the map
	 * @param key the key
	 * @return the value not null
	 */
	public static String getValueNotNull(final Map map,final String key){
		// The first cast assumes the container's String[] values; if it fails, the catch reads the
		// value again as a plain String.
		String returnValue = "";
		
		try {
			final String[] values = (String[])map.get(key);
			if (values == null)
				return "";
			
			returnValue = values[0]; 
		} catch (Exception e) {
			// in case the parameter is not a string array
			final String value = (String)map.get(key);
			if (value == null)
				return "";
			
			returnValue = value;
		}
		
		return returnValue ;
	}
	
	/**
	 * Creates the observation QueryBean  
	 * @param observationId 
	 * @return QueryBean
	 * @throws InvalidLiteralItemException the invalid literal item exception
	 * @throws ParseException the parse exception
	 */
	protected QueryBean createObservationFbktQueryBean(String observationId) 
			throws InvalidLiteralItemException, ParseException{
		
		// Selects distinct observation id, revolution and background FITS location for one
		// observation.
		final QueryBean observationFbktQueryBean = new QueryBean();
	    final List<SelectionItem> selectionItems =
	                    new ArrayList<SelectionItem>() { private static final long serialVersionUID = 1L; {
			    	add(new AttributeItem(ATTRIBUTE_OBSERVATION_ID));
			    	add(new AttributeItem(ATTRIBUTE_REVOLUTION));
			    	add(new AttributeItem(ATTRIBUTE_FITS_BKG_LOCATION));
					                    }
					    };
		observationFbktQueryBean.setSelectionItems(selectionItems);
		observationFbktQueryBean.setDistinct(true);
		// "Now" is taken once, when the bean is built. The LE comparison keeps only observations
		// whose proprietary end date is on or before that moment.
		final Date today = Calendar.getInstance().getTime();
		// where
		final Conjunction searchFilter =
                        new Conjunction(
                                    new ArrayList<Condition>() {
                                    	private static final long serialVersionUID = 1L; { 
                                    		
                                    		add(new Comparison(Comparison.Type.EQ,
                                                new AttributeItem(ATTRIBUTE_OBSERVATION_ID),
                                                new LiteralItem(observationId, LiteralType.STRING)));
                                    		add(new Comparison(Comparison.Type.LE,
                                    		       new AttributeItem(ATTRIBUTE_PROPRIETARY_END_DATE),
                                    		       new LiteralItem(today, LiteralType.DATE)));
                                    	}});
		observationFbktQueryBean.setSearchFilter(searchFilter);
		return observationFbktQueryBean;
	}		
	
	
	/**
	 * Nothing is added when the folder is missing. FileUtils.listFiles with a null directory
	 * filter searches only the folder itself, not its sub-folders. Exactly one match adds the
	 * query string unchanged; no match is only logged.
	 */
	protected void addFile(String folder, String pattern, String url){		
		File folderFile = new File (folder);
		if (folderFile.exists() && folderFile.isDirectory()){
			logger.log(Level.INFO, "Looking for file with pattern " + pattern + " inside dir [" + folder + "]" );
			Collection<File> fileCollection = FileUtils.listFiles(folderFile, new WildcardFileFilter(pattern), null);
			if (fileCollection.size() ==1){
				urls.add(url);
			}else if(fileCollection.size() ==0){
				logger.info("File with pattern: " + pattern + " could not be found.");
			}else if(fileCollection.size() >1){
				logger.info("More than one file found with pattern: " + pattern );
				// With several matches, only event lists (PIEVLI, MIEVLI) and OM images (SIMAG)
				// add entries; other products with more than one file add nothing.
				if (pattern.contains("IEVLI")){
					Iterator it = fileCollection.iterator();
					while (it.hasNext()){
						File file = (File) it.next();
						String name = file.getName();
						// Characters 14 to 16 of the name are taken as the exposure number; for
						// P0123456789PNS003PIEVLI0000.FTZ this is 003, giving an extra &expno=003
						// entry per file.
						String expNo = name.substring(14, 17);
						logger.info("Exposure number: "+expNo);
						String extendedUrl = url +  "&expno=" + expNo;
						urls.add(extendedUrl);
					}
				}
				if (pattern.contains("SIMAG")){
					Iterator it = fileCollection.iterator();
					while (it.hasNext()){
						File file = (File) it.next();
						String name = file.getName();
						// The single character at index 17 is put before SIMAG in the query
						// string; for example 'R' turns name=SIMAGV into name=RSIMAGV.
						String addedType = name.substring(17, 18);
						logger.info("OM Type: "+addedType);
					String extendedUrl = url.replace("SIMAG",  addedType + "SIMAG" );
						urls.add(extendedUrl);
					}
				}
			}
		}
	}	
	
	/**
	 * Orders table entries by ascending time. Each entry must be an EpicFbktEntry, or the cast
	 * throws ClassCastException, and a null time throws NullPointerException in compareTo.
	 */
	class ExtensionComparator implements Comparator<IBinaryTableEntry>
	{
	    @Override
	    public int compare(final IBinaryTableEntry entryA, final IBinaryTableEntry entryB)
	    {
	      Double timeA = ((EpicFbktEntry)entryA).getTime();
	      Double timeB = ((EpicFbktEntry)entryB).getTime();
	      return timeA.compareTo(timeB);
	    }
	}
	
}
