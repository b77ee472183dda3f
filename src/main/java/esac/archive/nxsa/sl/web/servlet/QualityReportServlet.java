/*
 * Serves a plain-text quality report for an observation over HTTP GET. doGet reads OBSERVATION_ID
 * and, if REV is absent, finds the revolution through the query manager with a query bean filtered
 * on the observation ID. It then checks both values before building file paths from them. It first
 * tries a revolution_obsid.asc file in the quality reports directory, then a PPS screening message
 * file in the PPS directory, and writes either the file text or a not-found message through
 * sendQualityReportResponse.
 */
package esac.archive.nxsa.sl.web.servlet;

import esac.archive.absi.interfaces.common.entitymodel.Attribute;
import esac.archive.absi.interfaces.common.entitymodel.LiteralType;
import esac.archive.absi.interfaces.common.resultbean.IResultBean;
import esac.archive.absi.interfaces.common.resultbean.IResultBeanItem;
import esac.archive.absi.modules.common.querybean.AttributeItem;
import esac.archive.absi.modules.common.querybean.Comparison;
import esac.archive.absi.modules.common.querybean.LiteralItem;
import esac.archive.absi.modules.common.querybean.QueryBean;
import esac.archive.absi.modules.common.querybean.SelectionItem;
import esac.archive.absi.modules.common.querybean.exceptions.InvalidLiteralItemException;
import esac.archive.nxsa.common.entitymodel.NXSAModel;
import esac.archive.nxsa.sl.web.util.ConfigProperties;
import esac.archive.nxsa.sl.web.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Servlet to retrieve the Quality Report file in ASCII format
 * and return its content. If no Quality Report exists, the PPS
 * screening message file is returned instead.
 * 
 * To call the servlet, specify the parameter in the URL:
 * ?OBSERVATION_ID=[obsID]
 * 
 * Optionally REV param can be specified.
 */
public class QualityReportServlet extends HttpServlet {

	private static final long serialVersionUID = 3287820057963479204L;
	private static Logger logger = Logger.getLogger(QualityReportServlet.class);
	
	/**
	 * Both directories are read once, when the class loads, so a change to the configuration needs
	 * a reload of the class.
	 */
	private static final String QUALITY_REPORTS_DIR = ConfigProperties.getProperty("quality.reports.dir");
	
	private static final String PPS_DIR = ConfigProperties.getProperty("pps.dir");
	
	/**
	 * 
	 * @see HttpServlet#doGet(HttpServletRequest request,
	 *      HttpServletResponse response)
	 */
	public void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		logger.log(Level.INFO, "Inside QualityReportServelt.doGet()");
		String observationId = request.getParameter("OBSERVATION_ID");
		
		if (observationId == null){
			String warnMsg = "Param [OBSERVATION_ID] must be specified in URL";
			logger.log(Level.WARN, warnMsg);
			// A missing observation ID ends the request with an IOException, so this method writes
			// no response body.
			throw new IOException(warnMsg);
		}
		
		logger.log(Level.INFO, "Retrieving Quality Report file for observation ID = " + observationId);
		
		String revolution = request.getParameter("REV");
	
		// Only a revolution taken from the database is padded to four digits; a REV value from the
		// URL is used exactly as given.
		if(revolution == null){
			String warnMsg = "Param [REV] is not be specified in URL";
			logger.log(Level.WARN, warnMsg);
			logger.log(Level.INFO, "Retrieving revolution number from DB");
			// try to retrieve revolution number from the DB
			revolution = getRevolutionFromDB(observationId);
			if( revolution == null){
				String errMsg = "Revolution not found in DB for observation ID [" + observationId +"]";
				logger.log(Level.WARN, errMsg);
				throw new IOException(errMsg);
			}

		} 
		
		logger.log(Level.INFO, "Revolution = " + revolution );

		// the params are used to build file paths, so they must not leave the base directories
		if (!isSafePathPart(observationId) || !isSafePathPart(revolution)) {
			String warnMsg = "Param [OBSERVATION_ID] or [REV] is not valid";
			logger.log(Level.WARN, warnMsg);
			throw new IOException(warnMsg);
		}

		boolean qualityReportFileFound = false;
		boolean ppsScreeningMessageFileFound = false;
		// For example, REV 0087 and observation 0123456789 give 0087_0123456789.asc.
		String filename = revolution + "_" + observationId + ".asc";
		File qualityReportFile = new File(QUALITY_REPORTS_DIR, filename);

		logger.log(Level.INFO, "Checking if file [" + qualityReportFile.getAbsolutePath() + "] exists...");

		if( qualityReportFile.exists()  ){
			qualityReportFileFound = true;
		} else {
			
			logger.log(Level.INFO, "Quality Report not found. File " + qualityReportFile.getAbsolutePath() +  " does not exist");

			// Sorry, no Quality Report, now search for PPS screening message file
			filename = "PP" + observationId + "PPSMSG000_0.ASC";
			
			// This looks for PPS_DIR/0087/0123456789/PP/PP0123456789PPSMSG000_0.ASC, and
			// qualityReportFile is reused so the later read works for either file.
			qualityReportFile = new File(PPS_DIR + '/' + revolution + '/' + observationId + "/PP", filename);
			logger.log(Level.INFO, "Now trying to find PPS screening message file [" + qualityReportFile.getAbsolutePath() + "]...");

			if( qualityReportFile.exists()  ){
				ppsScreeningMessageFileFound = true;
			} 
			
		}
			
		// When neither file exists the request still succeeds, with a plain-text message in place
		// of a report.
		if( !qualityReportFileFound && !ppsScreeningMessageFileFound ){
			logger.log(Level.INFO, "Quality Report not found for this observation");
			sendQualityReportResponse("Quality Report does not exist for this observation", response);	
		}else{
			
			logger.log(Level.INFO, "Quality Report file [" + qualityReportFile.getAbsolutePath() + " found. Reading file...");
			// read file
			String qualityReport = read(qualityReportFile);
			
			// remove header message from PPS screening message
			if( ppsScreeningMessageFileFound ) {
				// Text before the screening report heading is dropped; if the heading is missing,
				// the whole file is sent.
				int reportStart = qualityReport.indexOf("Data Product Screening Report");
				if (reportStart >= 0)
					qualityReport = qualityReport.substring(reportStart);
			}
			
			// send file content in HTTP response
			
			logger.log(Level.INFO, "Sending response with content");
			sendQualityReportResponse(qualityReport, response);

		}

		logger.log(Level.INFO, "End of QualityReportServelt.doGet()");

	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {	}
	
	/**
	 * Rejects any part that contains "..", '/' or '\', so "../x" and "a/b" fail while "0087"
	 * passes; part must be non-null.
	 */
	private static boolean isSafePathPart(String part) {
		return !part.contains("..") && part.indexOf('/') < 0 && part.indexOf('\\') < 0;
	}
	
	/**
	 * Errors from writing or closing are only logged, so the caller never sees them, and the
	 * writer is closed in every case.
	 */
	private void sendQualityReportResponse(String qualityReport, HttpServletResponse response) throws IOException{
		
		final PrintWriter out = response.getWriter();
		// Set the response content
		// Only one content, plain text
		response.setContentType("text/plain");
		try {
			out.println(qualityReport);
		} catch (Exception e) {
			logger.log(Level.ERROR, "Exception writing HTTP response object",
					e);
		} finally {
			try {
				out.flush();
				out.close();
			} catch (Exception e) {
				logger.log(Level.ERROR, "Exception closing PrintWriter", e);
			}
		}
	}
	
	/*
	 * Reads the whole file, line by line, into a String.
	 */
	String read(File file) throws IOException {
	    StringBuilder stringBuilder = new StringBuilder();
	    String NL = System.getProperty("line.separator");

	    Scanner scanner = new Scanner(new FileInputStream(file));
	    try {
	      while (scanner.hasNextLine()) {
	        stringBuilder.append(scanner.nextLine() + NL);
	      }
	    }
	    finally{
	      scanner.close();
	    }

	    return stringBuilder.toString();
	}
	
	/**
	 * Any failure in building or running the query is rethrown as an IOException carrying the
	 * cause. The method returns null when no result row holds a revolution.
	 */
	private String getRevolutionFromDB(String observationId) throws IOException{
		
		String revolution = null;
		
		IResultBean resultBean;
		
		try {
			
			logger.debug("Creating QueryBean for obsId = " + observationId);

			QueryBean queryBean = createObservationQueryBean(observationId);

			logger.info("Input QueryBean [" + queryBean + "]");
			
			resultBean = Utils.getQueryManager().doExecuteQuery(queryBean, null);

			revolution = getRevolutionFromResultBean(resultBean);			

		}  catch (Exception e) { 

			throw new IOException ("Error retrieving revolution from DB: " + e.getMessage(), e);
		}		
		
		return revolution;
	}
	
	
	  /**
	   * Selects the observation ID and revolution, filtered on observation ID equal to the given
	   * string. A null ID would add no filter, but doGet never passes null.
	   */
	  private final QueryBean createObservationQueryBean(String observationId) throws InvalidLiteralItemException,
			ParseException {

		// Select only the observationId and revolution from Observation
		QueryBean queryBean = new QueryBean();

		queryBean.setSelectionItems(new ArrayList<SelectionItem>() {
			{
				add(new AttributeItem(
						NXSAModel.getInstance().OBSERVATION.OBSERVATION_ID));
				add(new AttributeItem(
						NXSAModel.getInstance().OBSERVATION.REVOLUTION));
			}
		});

		if (observationId != null) {
			queryBean
					.setSearchFilter(new Comparison(
							Comparison.Type.EQ,
							new AttributeItem(
									NXSAModel.getInstance().OBSERVATION.OBSERVATION_ID),
							new LiteralItem(observationId, LiteralType.STRING)));
		}

		return queryBean;
	}
	  
	  /**
	   * Every attribute of every row is scanned, and when several rows hold a revolution the last
	   * one wins. Casting a value that is not an Integer throws, and getRevolutionFromDB turns
	   * that into an IOException.
	   */
	  private String getRevolutionFromResultBean(IResultBean resultBean){

			List<IResultBeanItem> resultBeanItems = resultBean.getResultBeanItems();

			String revolution = null;
			
			for( IResultBeanItem resultBeanItem: resultBeanItems){
			
				Map<?,?> children = resultBeanItem.getAttributes();
				Iterator<?> it = children.entrySet().iterator();
				
				while (it.hasNext()) {
					Map.Entry entry = (Map.Entry) it.next();
					Attribute attribute = (Attribute) entry.getKey();
					String attributeName = attribute.getCompleteName();
					if (attributeName.equals(NXSAModel.getInstance().OBSERVATION.REVOLUTION
								.getCompleteName())) {
						revolution = String.valueOf((Integer) entry.getValue());
					}
				}
				
			}
			
			// pad the revolution number to four digits
			if(revolution != null && revolution.length() < 4)
			{
				// For example, 87 becomes "000087" and then "0087" once the last four characters
				// are kept; values of four or more digits are left as they are.
				revolution = "0000" + revolution;
				revolution = revolution.substring(revolution.length() - 4, revolution.length());
			}

			return revolution;
			
	  }

}
