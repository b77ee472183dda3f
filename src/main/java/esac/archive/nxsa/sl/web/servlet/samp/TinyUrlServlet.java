/*
 * Stores posted URLs, with the caller's cookies, under random numeric ids and later replays them.
 * A request without an "id" parameter reads its body, takes the text after "url=", files it in
 * mapper under a fresh id also queued in fifo, and writes the id back as plain text. A request
 * with an id looks the entry up, rebuilds the URL against this server's own address and port,
 * POSTs the stored query string with the stored cookies, and streams the reply to the caller.
 * mapper and fifo are shared by all requests and are only touched while holding the lock on
 * mapper.
 */
package esac.archive.nxsa.sl.web.servlet.samp;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Random;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**<p>
 * TINY URL Service.
 * </p>
 */
public class TinyUrlServlet extends HttpServlet {


	private static final long serialVersionUID = -7252574661478602963L;

	private static final Logger logger = Logger.getLogger(TinyUrlServlet.class);

	/**
	 * Maps each issued id to its stored URL and cookies.
	 */
	private HashMap<Long,URLDetails> mapper = new HashMap<>();
	/**
	 * Holds ids in issue order, oldest first, so the oldest entry can be evicted once more than
	 * 100 are held.
	 */
	private LinkedList<Long> fifo = new LinkedList<>();

	/**
	 * doGet method.
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {

		logger.info("Into TinyUrlServlet.doGet()");

		if (request.getParameter("id") != null) {

			logger.info("TinyUrl: Received id.");
			// CASE: id=num  ==> PATH: tinyUrl?id=num
			String id = request.getParameter("id");
			logger.info("count="+id);
			// A non-numeric id makes parseLong throw NumberFormatException; an unknown or evicted
			// id skips the whole block and leaves the response body empty.
			long ident = Long.parseLong(id);
			URLDetails resourceUrl;
			synchronized (mapper) {
				resourceUrl = mapper.get(ident);
			}
			if (resourceUrl != null) {
				String url = resourceUrl.getUrl();
				logger.info("retrieve url="+url);
				if (!url.contains("?")) {
					url = url + "?";
				}

				String urlServlet=url.substring(0,url.indexOf("?"));
				String urlParameters=url.substring(url.indexOf("?")+1);
				URL obj = new URL(urlServlet);
				// Only this application's servlets are replayed, through the connector that took this request
				if (!obj.getPath().startsWith(request.getContextPath() + "/")) {
					throw new ServletException("Error: the url is not one of this application");
				}
				// Keeps only the stored path; the scheme, host and port come from the current
				// request.
				obj = new URL(request.getScheme(), request.getLocalAddr(), request.getLocalPort(), obj.getPath());
				HttpURLConnection con = (HttpURLConnection) obj.openConnection();
				// Forward the stored parameters as a POST request
				con.setRequestMethod("POST");

				con.setDoOutput(true);
				// Add the saved cookies
				String cookieString = "";
				// Cookies are joined as "name=value;" pairs and the trailing semicolon is removed,
				// so two cookies give "a=1;b=2".
				if (resourceUrl.getCookies() != null) {
					for (Cookie cookie : resourceUrl.getCookies()) {
						cookieString = cookieString + cookie.getName() + "=" + cookie.getValue() + ";";
					}
				}
				if (!cookieString.isEmpty()) {
					cookieString = cookieString.substring(0, cookieString.length() - 1);
					con.setRequestProperty("Cookie", cookieString);
				}
				// Send post request
				DataOutputStream data = new DataOutputStream(con.getOutputStream());
				data.writeBytes(urlParameters);
				data.flush();
				data.close();
				OutputStream output = response.getOutputStream();
				try (InputStream input = con.getInputStream()) {
					byte[] buffer = new byte[4096];
					int n = - 1;
					while ((n = input.read(buffer)) != -1) {
						if (n > 0) {
							output.write(buffer, 0, n);
						}
					}
				}

				output.flush();
			}
		} else {

			logger.info("TinyUrl: Received url.");
			// CASE: url=url  ==> PATH: tinyUrl --with body with url=url
			ServletInputStream inputStream = request.getInputStream();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();

			int nRead;
			byte[] data = new byte[16384];

			while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
				buffer.write(data, 0, nRead);
			}
			buffer.flush();
			String mens=new String(buffer.toByteArray());

			if (!mens.contains("url")) {
				String errMsg = "Error: id or url param is mandatory";
				logger.error(errMsg);
				throw new ServletException(errMsg);
			}

			String url=mens.substring(mens.indexOf("url=")+4,mens.length());
			logger.info("Into TinyUrlServlet, URL="+url);
			Random randomGenerator = new SecureRandom();
			// 53 random bits: no one guesses another's id, and a JavaScript number holds it exactly
			long count;
			synchronized (mapper) {
				do {
					// The unsigned shift by 11 leaves a non-negative value below 2^53; the loop
					// draws again until the id is unused.
					count=randomGenerator.nextLong() >>> 11;
				} while (mapper.containsKey(count));
				fifo.add(count);
				URLDetails details = new URLDetails(url, request.getCookies());
				mapper.put(count,details);
				// Keep only the most recent 100 entries
				if (fifo.size()>100) {
					long elem=fifo.getFirst();
					if (mapper.containsKey(elem)) {
						mapper.remove(elem);
					}
					fifo.removeFirst();
				}
			}
			response.setContentType("text/plain");
			OutputStream out = response.getOutputStream();
			// The id is sent back as decimal text in the platform default charset.
			byte [] bytes = String.valueOf(count).getBytes();
			out.write(bytes);
			out.flush();
			logger.info("count="+count);
		}

	}

	/**
	 * doPost method, delegates to doGet.
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
		doGet(request,response);
	}


}
