/*
 * Forwards a request to one of three gateway endpoints chosen by the RISA_SERVICE parameter and
 * relays the request identifier it returns as JSON. doGet, which doPost delegates to, builds the
 * target URL from risaHostName, the endpoint path and each other request parameter re-encoded.
 * callRisaService sends that URL as a GET and, on status 200, hands the first line of the reply
 * body to parseJsonResponse. parseJsonResponse extracts "reqid" and writes it back in a
 * {"data":[{"reqId":...}]} shape. Bad URLs, non-200 replies, I/O errors and unparsable JSON are
 * reported through sendErrorResponse as a plain-text body with an HTTP status.
 */
package esac.archive.nxsa.sl.web.servlet;

import esac.archive.nxsa.sl.web.servlet.samp.URLDetails;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class RisaServlet extends HttpServlet
{
  
  private static final long serialVersionUID = 1L;
  
  private static Logger logger = Logger
      .getLogger(RisaServlet.class);
  
  private HashMap<Integer, URLDetails> mapper = new HashMap<Integer, URLDetails>();
  
  /**
   * Base address that every endpoint path is appended to; it must end with "/" because the paths
   * are concatenated directly onto it.
   */
  public String risaHostName = "http://risa-gateway.example:8080/axis/";
  
  public final void doGet(HttpServletRequest request,
      HttpServletResponse response) throws MalformedURLException,
      IOException
  {
    // Stays empty if RISA_SERVICE is none of the three known values. The URL then has no host, and
    // new URL() throws MalformedURLException, which callRisaService answers with 400 Bad Request.
    String risaUrl = "";
    
    Map<String, String> parameterMap = request
        .getParameterMap();
    
    String serviceValue = getValueNotNull(parameterMap,
        "RISA_SERVICE");
    // Each branch appends the endpoint path followed by "?", so the parameter string can be
    // appended directly after it.
    if (serviceValue.equals("EXTRACTION"))
    {
      risaUrl = risaHostName + "RISA_sl?";
    }
    else if (serviceValue.equals("REPROCESS_OBS"))
    {
      risaUrl = risaHostName + "RISA_reprocessing?";
    }
    else if (serviceValue.equals("REPROCESS_EPIC_SRC"))
    {
      risaUrl = risaHostName + "RISA_singleskyprod?";
    }
    //Debug report of command
    logger
        .log(
            Level.DEBUG,
            "[RisaServlet] Original Query String complete: "
                + request.getQueryString());
    
    // Each parameter is copied onto the URL as key=value; getValueNotNull keeps only the first
    // value of a multi-valued parameter.
    Iterator it = parameterMap.keySet().iterator();
    int count = 0;
    while (it.hasNext())
    {
      String key = ((String) it.next()).trim();
      String value = getValueNotNull(parameterMap, key);
      // Every whitespace character, such as a tab or newline, becomes a plain space before
      // encoding, so it is sent as %20.
      value = value.replaceAll("\\s", " ");
      if (!key.equals("RISA_SERVICE"))
      {
        if (count > 0)
          risaUrl += "&";
        risaUrl += encodeQueryComponent(key) + "="
            + encodeQueryComponent(value);
      }
      count++;
    }
    // Debug report of command
    logger
        .log(Level.DEBUG,
            "[RisaServlet] Final RISA Url: " + risaUrl);
    
    callRisaService(response, risaUrl);
  }
  
  /**
   * URLEncoder writes a space as "+", which is then replaced with "%20". For example, "a b+c"
   * becomes "a+b%2Bc" and then "a%20b%2Bc". A literal plus is already %2B at that point, so only
   * spaces are affected.
   */
  private static String encodeQueryComponent(String text)
      throws IOException
  {
    return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
  }
  
  /**
   * Sends the built URL as a GET that asks for JSON and turns the gateway's reply into the servlet
   * response. MalformedURLException is answered with 400 and other I/O failures with 502.
   */
  private void callRisaService(HttpServletResponse response,
      String risaUrl) throws IOException
  {
    try
    {
      URL url = new URL(risaUrl);
      
      logger
          .info("------------------------------------------------------------------------");
      logger.info("");
      logger.info("Into RisaServlet");
      logger.info("");
      logger.log(Level.INFO, "Sending RISA request: "
          + url.toString());
      HttpURLConnection conn = (HttpURLConnection) url
          .openConnection();
      conn.setRequestMethod("GET");
      conn.setRequestProperty("Accept", "application/json");
      
      logger.log(Level.DEBUG, "Connection Response Code: "
          + conn.getResponseCode());
      
      // Any status other than 200, including other 2xx codes, is passed through as the response
      // status with the gateway's reason phrase. The RuntimeException thrown afterwards is not
      // caught in this method.
      if (conn.getResponseCode() != 200)
      {
        logger.log(Level.DEBUG,
            "Connection Error Response Code: "
                + conn.getResponseCode());
        
        sendErrorResponse(
            response,
            conn.getResponseCode(),
            "Unexpected error occurred while procesing RISA request "
                + conn.getResponseMessage());
        
        conn.disconnect();
        throw new RuntimeException(
            "Failed : HTTP error code : "
                + conn.getResponseCode());
      }
      
      String jsonInput = "";
      
      try (BufferedReader br = new BufferedReader(
          new InputStreamReader(conn.getInputStream())))
      {
        // Only the first line of the body is read, so the reply must be single-line JSON; an empty
        // body gives null here.
        jsonInput = br.readLine();
      }
      
      parseJsonResponse(response, jsonInput);
      
      conn.disconnect();
      logger
      .info("------------------------------------------------------------------------");
      
    }
    catch (MalformedURLException e)
    {
      e.printStackTrace();
      sendErrorResponse(response, HttpServletResponse.SC_BAD_REQUEST,
          "Unexpected error occurred while procesing RISA request " + e.getMessage());
    }
    catch (IOException e)
    {
      e.printStackTrace();
      sendErrorResponse(response, HttpServletResponse.SC_BAD_GATEWAY,
          "Unexpected error occurred while procesing RISA request " + e.getMessage());
    }
  }
  
  /**
   * Parses the gateway reply and rewrites only its "reqid" value into this servlet's own JSON
   * shape.
   */
  private void parseJsonResponse(
      HttpServletResponse response, String jsonInput) throws IOException
  {
    try
    {
      JSONObject jsonObject = new JSONObject(jsonInput);
      // If "reqid" is missing, a JSONException is thrown and caught below, which answers 502 Bad
      // Gateway.
      String reqIDObject = jsonObject.getString("reqid");
      response.setContentType("application/json");
      response.setCharacterEncoding("UTF-8");
      PrintWriter out = response.getWriter();
      
      out.println("{\"data\":[");
      
      out.println("{");
      out.println("\"reqId\":\"" + reqIDObject + "\"");
      out.print("}");
      
      out.println("]}");
      out.flush();
    }
    catch (JSONException e)
    {
      e.printStackTrace();
      sendErrorResponse(response, HttpServletResponse.SC_BAD_GATEWAY,
          "Unexpected error occurred while procesing RISA request " + e.getMessage());
    }
    catch (IOException e)
    {
      // An IOException from getting or writing the response writer is only printed; no error
      // status is sent.
      e.printStackTrace();
    }
  }
  
  /**
   * Writes errorMsg as text/plain with statusCode, then flushes and closes the writer, which
   * commits the response. Failures while writing or closing are logged rather than thrown.
   */
  private void sendErrorResponse(HttpServletResponse response,
      int statusCode,
      String errorMsg)
      throws IOException
  {
    
    PrintWriter out = response.getWriter();
    response.setContentType("text/plain");
    response.setStatus(statusCode);
    
    try
    {
      out.print(errorMsg);
    }
    catch (Exception e)
    {
      logger.log(Level.ERROR,
          "Exception writing HTTP response object", e);
    }
    finally
    {
      try
      {
        out.flush();
        out.close();
      }
      catch (Exception e)
      {
        logger.log(Level.ERROR,
            "Exception closing PrintWriter", e);
      }
    }
  }
  
  /**
   * POST is handled exactly like GET, so parameters from either the query string or a form body
   * are forwarded.
   */
  public final void doPost(HttpServletRequest req,
      HttpServletResponse resp) throws ServletException,
      IOException
  {
    
    doGet(req, resp);
  }
  
  /**
   * Check for null values in parameters. If the value is null, then return an empty string.
   * 
   * @param map
   *          Map of parameters
   * @param key
   *          Name of parameter
   * @return Returns the value of the parameter as a string. If the value is null, then it
   *         returns an empty string.
   */
  public static String getValueNotNull(Map map, String key)
  {
    String returnValue = "";
    
    try
    {
      // Servlet parameter maps hold String[] values. The catch branch handles maps whose values
      // are plain Strings, where this cast throws ClassCastException.
      String[] values = (String[]) map.get(key);
      if (values == null)
        return "";
      returnValue = values[0];
    }
    catch (Exception e)
    {
      String value = (String) map.get(key);
      if (value == null)
      {
        return "";
      }
      returnValue = value;
    }
    return returnValue;
  }
}
