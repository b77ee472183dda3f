/*
 * Starts the webapp in an embedded Jetty on the loopback address and gives subclasses static
 * helpers that send HTTP requests to it and collect status, headers and body. Server and base URL
 * are static, shared by every test of a class, and base is set from the port Jetty actually bound.
 */
package esac.archive.nxsa.sl.web;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Runs the webapp (src/main/webapp and its web.xml) in an embedded Jetty on 127.0.0.1, and sends it
 * HTTP requests as a client does.
 */
public abstract class WebAppTestBase {

	protected static Server server;
	protected static String base;

	@BeforeClass
	public static void startServer() throws Exception {
		// A second call while the server runs does nothing; stopServer nulls the field so the next
		// class starts a fresh server.
		if (server != null) {
			return;
		}
		// Port 0 lets the system pick a free port; the chosen one is read back after start.
		server = new Server(new java.net.InetSocketAddress("127.0.0.1", 0));
		WebAppContext context = new WebAppContext("src/main/webapp", "/nxsa-sl");
		// With parent-first loading the webapp uses the test classpath's classes, so a test shares
		// static state, such as loggers, with the servlets.
		context.setParentLoaderPriority(true);
		server.setHandler(context);
		server.start();
		base = "http://127.0.0.1:" + server.getURI().getPort() + "/nxsa-sl";
	}

	@AfterClass
	public static void stopServer() throws Exception {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** An HTTP answer: status, body and headers. */
	public static class Reply {
		public int status;
		public String body;
		public Map<String, List<String>> headers;

		/**
		 * Names match ignoring case; repeated headers are joined with "; ", and null means the
		 * header is absent.
		 */
		public String header(String name) {
			for (Map.Entry<String, List<String>> header : headers.entrySet()) {
				if (name.equalsIgnoreCase(header.getKey())) {
					return String.join("; ", header.getValue());
				}
			}
			return null;
		}
	}

	/** Runs the requests at once from several threads; answers their results in the same order. */
	public static <T> List<T> concurrently(List<Callable<T>> requests) throws Exception {
		// At most 8 requests run at once; invokeAll waits for all, and get rethrows a failure
		// wrapped in ExecutionException.
		ExecutorService pool = Executors.newFixedThreadPool(8);
		try {
			List<T> results = new ArrayList<T>();
			for (Future<T> future : pool.invokeAll(requests)) {
				results.add(future.get());
			}
			return results;
		} finally {
			pool.shutdown();
		}
	}

	public static Reply get(String path, String cookie) throws Exception {
		return send("GET", path, null, null, cookie);
	}

	public static Reply post(String path, String body, String cookie) throws Exception {
		return send("POST", path, "application/x-www-form-urlencoded", body.getBytes(StandardCharsets.UTF_8), cookie);
	}

	public static Reply send(String method, String path, String contentType, byte[] body, String cookie) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(path.startsWith("http") ? path : base + path).openConnection();
		con.setRequestMethod(method);
		// Redirects are not followed, so tests see the 3xx status itself.
		con.setInstanceFollowRedirects(false);
		if (cookie != null) {
			con.setRequestProperty("Cookie", cookie);
		}
		if (body != null) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = con.getOutputStream()) {
				out.write(body);
			}
		}
		Reply reply = new Reply();
		reply.status = con.getResponseCode();
		reply.headers = con.getHeaderFields();
		// Any status of 400 or more, including the servlets' 8xx and 9xx codes, is read from the
		// error stream, which can be null and then leaves the body empty.
		InputStream in = reply.status < 400 ? con.getInputStream() : con.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				bytes.write(buffer, 0, n);
			}
			in.close();
		}
		reply.body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
		return reply;
	}
}
