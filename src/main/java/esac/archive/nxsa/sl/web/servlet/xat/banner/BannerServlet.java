package esac.archive.nxsa.sl.web.servlet.xat.banner;

import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.modules.cl.aio.servlet.AIOServlet;
import esac.archive.absi.modules.cl.aio.util.EnvironmentDefs;
import esac.archive.nxsa.common.model.transferobjects.UserExtendedTO;
import esac.archive.nxsa.sl.web.util.UserUtils;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Serves the banner text as plain text and lets XAT administrators replace it through the newText
 * parameter of a POST.
 */
public class BannerServlet extends AIOServlet
{
	private static final long serialVersionUID = -7252574661478602963L;
	
	private static final Logger logger = Logger.getLogger(BannerServlet.class);
	/**
	 * Static, so one text is shared by every request and lasts until restart; it starts empty.
	 */
	private static volatile String bannerText = new  String ();
	
	
	public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
		logger.info("Into BannerServlet.doGet()");
		// A POST carrying newText tries an update (a GET only reads), but every caller still gets
		// the current text back.
		if (request.getParameter("newText") != null && "POST".equals(request.getMethod())){
			EnvironmentDefs.getProjectClassesFactory();

	        UserTO userTO = super.getUserDetails(request);

	        logger.info("[BannerServlet] User is " + userTO.getUserName());			
			UserExtendedTO userExtendedTOPopulated = UserUtils.populateUserExtendedTO (userTO.getUserName());			
			// Only XAT administrators may change the banner text
			if (userExtendedTOPopulated.getIsXatAdmin()) {
				logger.info("BannerServlet: Received new text for banner.");			
				String newText = request.getParameter("newText");			
				logger.info("newText="+newText);
				bannerText =  newText ;
			}
		}
		else {
			logger.info("BannerServlet: Get banner text");			
		}
		
		response.setContentType("text/plain");
		
		final OutputStream out = response.getOutputStream();
		
		// Encoded with the platform default charset, since the content type names none.
		byte [] bytes = bannerText.getBytes();
		out.write(bytes);
		out.flush();			
		logger.info("bannerText=" + bannerText);	
				
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
		// POST is handled like GET, and may also update the text.
		doGet( request,  response);
	}

	
}
