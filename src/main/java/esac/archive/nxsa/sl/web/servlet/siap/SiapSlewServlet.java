/*
 * Builds the ADQL query text for a SIAP search over slew exposures by overriding the same
 * AbstractSIAPServlet hooks as the pointed service. The query selects slew observation and
 * exposure columns, including the NAXIS image dimensions, and keeps exposures whose FITS location
 * is not the unavailable marker. It then adds a position test. Unlike the pointed query, it
 * applies no proprietary date filter and matches boxes by overlap rather than containment.
 */
package esac.archive.nxsa.sl.web.servlet.siap;

import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.modules.cl.aio.bean.DataContainer;
import esac.archive.nxsa.common.entitymodel.ESlewExposure;
import esac.archive.nxsa.common.entitymodel.ESlewObservation;
import esac.archive.nxsa.sl.web.util.UserUtils;
import esac.archive.nxsa.sl.web.view.siap.ISiapDisplay;
import esac.archive.nxsa.sl.web.view.siap.NxsaSiapDisplayImpl;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class SiapSlewServlet extends AbstractSIAPServlet {

	private static final long serialVersionUID = 8714598854733621355L;

	private final String SLEW_EXPOSURE_ENTITY      = ESlewExposure.getInstance().getEntityName();	

	private static Logger logger = Logger.getLogger(SiapSlewServlet.class);
	
	/** Builds the ADQL query for slew exposures at the given position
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
		// -------------------------------------------		
		// BUILD SELECT CLAUSE
		// -------------------------------------------	
		String adqlQuery = "SELECT "+   ESlewObservation.getInstance().SLEW_OBSERVATION_ID.getCompleteName() 
								+ ","+   ESlewExposure.getInstance().SLEW_EXPOSURE_ID
			 					+ ","+   ESlewExposure.getInstance().RA.getCompleteName() 
								+ ","+   ESlewExposure.getInstance().DEC.getCompleteName() 
								+ ","+   ESlewExposure.getInstance().START_UTC.getCompleteName() 
								+ ","+   ESlewExposure.getInstance().END_UTC.getCompleteName()
								+ ","+ ESlewObservation.getInstance().REVOLUTION.getCompleteName()
								+ ","+ ESlewExposure.getInstance().NAXIS.getCompleteName()
								+ ","+ ESlewExposure.getInstance().NAXIS1.getCompleteName()
								+ ","+ ESlewExposure.getInstance().NAXIS2.getCompleteName()
								+ "  FROM FIELD_NOT_USED";
		
		// -------------------------------------------		
		// BUILD THE WHERE CLAUSE
		// -------------------------------------------	
		String whereQuery = " WHERE " + ESlewExposure.getInstance().FITS_LOCATION.getCompleteName() + "!='" + "FITS_UNAVAILABLE"+"'";
			
		// The WHERE clause is always present before the geometry step, so the geometry can be
		// joined with a plain AND.
		adqlQuery += whereQuery;
		
		// -------------------------------------------		
		// BUILD THE GEOMETRICAL FUNCION
		// -------------------------------------------	
		
		// Geometrical function
		// a. if raWidth & decWidth = 0: use IS_IN_SLEW_EXPOSURE_FOV
		// b. else use BOX + INTERSECTS
		String geometricalFunction = "";		
		// Parsing follows the same rules as the pointed service: bad or null text throws before
		// any geometry is added. Values re-enter the query in Double.toString form, so "150"
		// becomes 150.0.
		Double raWidthValue = Double.valueOf(raWidth);
		Double decWidthValue = Double.valueOf(decWidth);
		Double raValue = Double.valueOf(ra);
		Double decValue = Double.valueOf(dec);
		// Zero widths ask about a single point, so the per-exposure field-of-view function is
		// used. Any non-zero width, even on only one axis, switches to the box test.
		if (raWidthValue == 0 && decWidthValue == 0 )
		{
			geometricalFunction = SLEW_EXPOSURE_ENTITY  
			                    + "."
			                    +ESlewExposure.getInstance().IS_IN_SLEW_EXPOSURE_FOV.getFunctionName() 
			                    + "('ICRS'," + raValue + "," + decValue + ")=1";
		}
		else
		{
			// In ADQL, INTERSECTS is 1 when the two regions share any area, so an exposure that
			// only partly overlaps the box still matches. The pointed service requires containment
			// instead.
			geometricalFunction = "INTERSECTS(BOX('ICRS'," + raValue + "," + decValue + "," + raWidthValue + "," + decWidthValue + ")," + SLEW_EXPOSURE_ENTITY  + ")=1"; 								        				
		}
		logger.info("\tgeometricalQuery="+geometricalFunction);
		adqlQuery += " AND "+geometricalFunction;

		logger.info("ADQL query = "+adqlQuery);
		return adqlQuery;
	}

	@Override
	ISiapDisplay getSiapDisplay(HttpServletRequest request, HttpServletResponse response, DataContainer dataContainerOutput) {
		// Selects the slew variant of the shared display class.
		return new NxsaSiapDisplayImpl(request, response, dataContainerOutput, NxsaSiapDisplayImpl.SiapServiceType.SIAP_SLEW);
	}

	@Override
	void logUserAction(UserTO userTO, HttpServletRequest request) throws IOException {
		UserUtils.logUserAction(userTO,"SIAP_SLEW_REQUEST", request);
	}
	
	@Override
	String getReturnType() {
		return "SIAP_SLEW_VOTABLE";
	}
}
