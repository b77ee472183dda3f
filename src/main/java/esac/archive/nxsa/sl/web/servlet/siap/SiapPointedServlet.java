/*
 * Builds the ADQL query text for a SIAP search over pointed observations by overriding the
 * AbstractSIAPServlet hooks for query text, result display, user-action logging and return type.
 * The query selects fixed observation columns and keeps rows whose FITS location is not the
 * unavailable marker and whose proprietary end date is before today. It then adds a position test,
 * chosen by the requested box size. doGet only logs and passes the request to the parent class.
 */
package esac.archive.nxsa.sl.web.servlet.siap;

import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.modules.cl.aio.bean.DataContainer;
import esac.archive.nxsa.common.entitymodel.EEpicObservationImage;
import esac.archive.nxsa.common.entitymodel.EObservation;
import esac.archive.nxsa.sl.web.util.UserUtils;
import esac.archive.nxsa.sl.web.view.siap.ISiapDisplay;
import esac.archive.nxsa.sl.web.view.siap.NxsaSiapDisplayImpl;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class SiapPointedServlet extends AbstractSIAPServlet {

	private static final long serialVersionUID = 5320898066790616591L;
	
	// ENTITY SETTINGS FOR SIAP POINTED SERVICE
	private final String OBSERVATION_ENTITY= EObservation.getInstance().getEntityName();

	private static Logger logger = Logger.getLogger(SiapPointedServlet.class);
	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		logger.info("Into NxsaSIAPServlet.doGet()");
		super.doGet(request, response);
	}
	
	/** Builds the ADQL query for public observations at the given position
	 * 
	 * @param ra
	 * @param dec
	 * @param raWidth
	 * @param decWidth
	 * @return the ADQL query
	 */
	@Override
	String buildAdqlQuery(String ra, String dec, String raWidth, String decWidth) 
	{			
		// Captured once so the proprietary cutoff reflects the moment this query is built. The
		// yyyy/MM/dd pattern zero-pads month and day, so the formatted text orders like the date,
		// and the strict '<' excludes rows whose proprietary period ends today.
		Date now = new Date();
		
		// -------------------------------------------		
		// BUILD SELECTED FIELDS
		// -------------------------------------------		
		String adqlQuery = "SELECT "+   EObservation.getInstance().OBSERVATION_ID.getCompleteName() 
								+ ","+   EObservation.getInstance().RA_NOM.getCompleteName() 
								+ ","+   EObservation.getInstance().DEC_NOM.getCompleteName() 
								+ ","+   EObservation.getInstance().START_UTC.getCompleteName() 
								+ ","+   EObservation.getInstance().END_UTC.getCompleteName()
								+ ","+   EObservation.getInstance().DURATION.getCompleteName()
								+ ","+ EObservation.getInstance().REVOLUTION.getCompleteName()
								+ ","+ EObservation.getInstance().PROPRIETARY_END_DATE.getCompleteName()
								+ ","+ EObservation.getInstance().TARGET.getCompleteName()
								+ " FROM FIELD_NOT_USED"
								+" WHERE "+ EEpicObservationImage.getInstance().FITS_LOCATION.getCompleteName() + "!='" + "FITS_UNAVAILABLE"+"'";
			
		// Only observations whose proprietary period has ended
		adqlQuery += " AND "+ EObservation.getInstance().PROPRIETARY_END_DATE.getCompleteName() + " < '"+new SimpleDateFormat("yyyy/MM/dd").format(now)+"'";

		// Geometrical function
		// a. if raWidth & decWidth = 0: use IS_IN_OBSERVATION_FOV
		// b. else use BOX + CONTAINS
		String geometricalFunction = "";		
		// Parsing throws NumberFormatException for non-numeric text and NullPointerException for a
		// missing parameter, before any geometry is appended. Parsed values re-enter the query
		// through Double.toString, so an ra of "10" appears as 10.0.
		Double raWidthValue = Double.valueOf(raWidth);
		Double decWidthValue = Double.valueOf(decWidth);
		Double raValue = Double.valueOf(ra);
		Double decValue = Double.valueOf(dec);
		// This is a numeric comparison on the unboxed values, so "0", "0.0" and "-0" all count as
		// zero. Both widths must be zero to get the point test: widths 0 and 0.5 still take the
		// BOX branch.
		if (raWidthValue == 0 && decWidthValue == 0 )
		{
			geometricalFunction = OBSERVATION_ENTITY  
			                    + "."
			                    +EObservation.getInstance().IS_IN_OBSERVATION_FOV.getFunctionName() 
			                    + "('ICRS'," + raValue + "," + decValue + ")=1";
		}
		else
		{
			// In ADQL, CONTAINS is 1 when the first region lies wholly inside the second, so the
			// box must fit inside the region named by OBSERVATION_ENTITY. For example, ra 10, dec
			// -5 and widths 1 and 2 give CONTAINS(BOX('ICRS',10.0,-5.0,1.0,2.0),...)=1.
			geometricalFunction = "CONTAINS(BOX('ICRS'," + raValue + "," + decValue + "," + raWidthValue + "," + decWidthValue + ")," + OBSERVATION_ENTITY  + ")=1"; 								        				
		}
		logger.info("\tgeometricalQuery="+geometricalFunction);
		adqlQuery += " AND "+geometricalFunction;		
		logger.info("ADQL query = "+ adqlQuery);
        
		return adqlQuery;		
	}

	@Override
	ISiapDisplay getSiapDisplay(HttpServletRequest request, HttpServletResponse response, DataContainer dataContainerOutput) {
		// Passes the pointed service type so the shared display class can tell this service from
		// the slew one.
		return new NxsaSiapDisplayImpl(request, response, dataContainerOutput, NxsaSiapDisplayImpl.SiapServiceType.SIAP_POINTED);
	}
	
	@Override
	void logUserAction(UserTO userTO, HttpServletRequest request) throws IOException {
		UserUtils.logUserAction(userTO,"SIAP_REQUEST", request);
	}

	@Override
	String getReturnType() {
		return "SIAP_POINTED_VOTABLE";
	}
}
