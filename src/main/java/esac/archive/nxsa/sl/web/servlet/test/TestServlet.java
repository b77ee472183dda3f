/*
 * Groups several test request handlers. doGet reads a fixed local text file line by line through
 * read and writes its contents back. doPost and doGet2 log the request parameters and print every
 * cookie as HTML with escaped text, while doGet3 logs cookie names and returns a static HTML page.
 * createObservationQueryBean assembles a QueryBean that selects observation id and revolution,
 * optionally filtered to one id.
 */
package esac.archive.nxsa.sl.web.servlet.test;

import esac.archive.absi.interfaces.common.entitymodel.LiteralType;
import esac.archive.absi.modules.common.querybean.AttributeItem;
import esac.archive.absi.modules.common.querybean.Comparison;
import esac.archive.absi.modules.common.querybean.LiteralItem;
import esac.archive.absi.modules.common.querybean.QueryBean;
import esac.archive.absi.modules.common.querybean.SelectionItem;
import esac.archive.absi.modules.common.querybean.exceptions.InvalidLiteralItemException;
import esac.archive.nxsa.common.entitymodel.NXSAModel;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Scanner;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

	public class TestServlet extends HttpServlet {
		
		private static final long serialVersionUID = 5952502297711578599L;
		private static Logger logger = Logger.getLogger(TestServlet.class);
		
		public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
			logger.debug("Into TestSErvlet.doGet()");
			// The writer is taken before the file is read, but a missing file still throws
			// IOException out of doGet before anything is printed.
			PrintWriter out = response.getWriter();
			
			String filename = "/home/archiveuser/temp/0100_0112570501.asc";
			
			StringBuilder stringBuilder = read(filename);
			
			// print(Object) writes the builder's toString, which is the file text with a platform
			// line separator after each line.
			out.print(stringBuilder);
		}
		
		//read file into stringbuilder
		  StringBuilder read(String fileName) throws IOException {
		  	
		    // log here is GenericServlet.log, which writes to the servlet context log rather than
		    // to the log4j logger.
		    log("Reading from file.");
		    StringBuilder text = new StringBuilder();

			// Every line, including the last, gets this separator, so a file with Unix line
			// endings read on Windows comes back with \r\n after each line.
			String NL = System.getProperty("line.separator");
			
		    // Scanner decodes with the platform default charset. FileInputStream throws
		    // FileNotFoundException for a missing path before the try block is entered, and
		    // closing the scanner also closes the stream.
		    Scanner scanner = new Scanner(new FileInputStream(fileName));
		    try {
		      // An empty file leaves the builder empty.
		      while (scanner.hasNextLine()){
		        text.append(scanner.nextLine() + NL);
		      }
		    }
		    finally{
		      scanner.close();
		    }

		    log("Text read in: " + text);
		    return text;
		  }
		
		
		/**
		 * Builds a QueryBean that selects observation id and revolution. A null id leaves the
		 * search filter unset, while any other id adds an equality test against it as a string
		 * literal.
		 */
		private static final QueryBean createObservationQueryBean(
				final String observationId) throws InvalidLiteralItemException,
				ParseException {
			// create query bean
			QueryBean queryBean = new QueryBean();

			// set observation fields in query bean
			queryBean.setSelectionItems(new ArrayList<SelectionItem>() {
				{
					// Double-brace initialisation creates an anonymous ArrayList subclass whose
					// instance initialiser adds the two attributes in select order.
					add(new AttributeItem(
							NXSAModel.getInstance().OBSERVATION.OBSERVATION_ID));
					add(new AttributeItem(
							NXSAModel.getInstance().OBSERVATION.REVOLUTION));
				}
			});

			// set observation query by id
			if (observationId != null) {
				queryBean.setSearchFilter(new Comparison(
						Comparison.Type.EQ,
						new AttributeItem(
								NXSAModel.getInstance().OBSERVATION.OBSERVATION_ID),
						new LiteralItem(observationId, LiteralType.STRING)));
			}

			return queryBean;
		}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		logger.log(Level.INFO,"Inside TestServlet.doPost()");
		logger.log(Level.INFO,"Request from ["+request.getRemoteAddr()+","+request.getRemoteHost()+"]");
		logger.log(Level.INFO,"OBS_ID_LIST=" + request.getParameter("OBS_ID_LIST"));	
		logger.log(Level.INFO,request.getParameterMap());		

//		Get all cookies
		PrintWriter out = response.getWriter();
		response.setContentType("text/html");
		out.println(new Date().toString());
		// getCookies returns null rather than an empty array when the request carries no cookies,
		// hence the separate branch.
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			logger.log(Level.INFO,cookies.length+" cookie(s) defined");
			for (int i = 0; i < cookies.length; i++) {
		        Cookie myCookie = cookies[i];
		        logger.log(Level.INFO,"[Cookie.Name] = [" + myCookie.getName() + "]");				        
		        // escapeHtml keeps cookie text from being read as markup. It returns null for a
		        // null value, which the string concatenation prints as "null".
		        out.println("<br><br>Cookie.Name   = [" + StringEscapeUtils.escapeHtml(myCookie.getName()) + "]");
		        out.println("<br>Cookie.Value  = [" + StringEscapeUtils.escapeHtml(myCookie.getValue()) + "]");
		        // Cookies parsed from a request header usually carry only a name and a value, so
		        // max age is normally the default -1 and path is often null.
		        out.println("<br>Cookie.MaxAge = [" + myCookie.getMaxAge() + "]");
		        out.println("<br>Cookie.Path = [" + StringEscapeUtils.escapeHtml(myCookie.getPath()) + "]");
			}
		} else 
		{
			logger.log(Level.INFO,"No cookie(s) defined");
			out.println("<br><br><b>No cookie(s) defined</b>");
		}
	}	
	
	/**
	 * Produces the same output as doPost, differing only in its first log message.
	 */
	public void doGet2(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		
		logger.log(Level.INFO,"Inside TestServlet");
		logger.log(Level.INFO,"Request from ["+request.getRemoteAddr()+","+request.getRemoteHost()+"]");
		logger.log(Level.INFO,"OBS_ID_LIST=" + request.getParameter("OBS_ID_LIST"));	
		logger.log(Level.INFO,request.getParameterMap());		

//		Get all cookies
		PrintWriter out = response.getWriter();
		response.setContentType("text/html");
		out.println(new Date().toString());
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			logger.log(Level.INFO,cookies.length+" cookie(s) defined");
			for (int i = 0; i < cookies.length; i++) {
		        Cookie myCookie = cookies[i];
		        logger.log(Level.INFO,"[Cookie.Name] = [" + myCookie.getName() + "]");				        
		        out.println("<br><br>Cookie.Name   = [" + StringEscapeUtils.escapeHtml(myCookie.getName()) + "]");
		        out.println("<br>Cookie.Value  = [" + StringEscapeUtils.escapeHtml(myCookie.getValue()) + "]");
		        out.println("<br>Cookie.MaxAge = [" + myCookie.getMaxAge() + "]");
		        out.println("<br>Cookie.Path = [" + StringEscapeUtils.escapeHtml(myCookie.getPath()) + "]");
			}
		} else 
		{
			logger.log(Level.INFO,"No cookie(s) defined");
			out.println("<br><br><b>No cookie(s) defined</b>");
		}
	}
	
	/**
	 * Cookie details reach only the log here, and the response is a fixed HTML page.
	 */
	public void doGet3(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		
		logger.log(Level.INFO,"Inside TestServlet");
		logger.log(Level.INFO,"Request from ["+request.getRemoteAddr()+","+request.getRemoteHost()+"]");
		
//		Get all cookies
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			logger.log(Level.INFO,cookies.length+" cookie(s) defined");
			for (int i = 0; i < cookies.length; i++) {
		        Cookie myCookie = cookies[i];
		        logger.log(Level.INFO,"[Cookie.Name] = [" + myCookie.getName() + "]");				        
			}
		} else 
		{
			logger.log(Level.INFO,"No cookie(s) defined");
		}
		
		// The content type with its charset is set before getWriter, as the servlet API requires
		// for the UTF-8 encoding to apply to the writer.
		response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        try {
            out.println("<html>");
            out.println("<head>");
            out.println("<title>Servlet MainServlet</title>");
            out.println("</head>");
            out.println("<body>");
            out.println("<h1>Servlet MainServlet</h1>");
            out.println("</body>");
            out.println("</html>");
        } finally {
            out.close();
        }             
	}
}
