/* Stand-in for the RISA gateway (an outside server), which RisaServlet calls at its field risaHostName: it
 * listens at the URL of the setting risa.gateway.url and answers each request to the services RISA_sl,
 * RISA_reprocessing and RISA_singleskyprod with a new request number, {"reqid":"<number>"}. */
package esac.archive.nxsa.standins;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import esac.archive.nxsa.sl.web.util.ConfigProperties;

/** The RISA gateway: takes extraction and reprocessing requests and numbers them. */
public final class RisaGatewayStandIn {

	private static final String[] SERVICES = { "RISA_sl", "RISA_reprocessing", "RISA_singleskyprod" };
	private static final AtomicLong requests = new AtomicLong(System.currentTimeMillis() / 1000);
	private static HttpServer server;

	private RisaGatewayStandIn() {
	}

	/** Listens at risa.gateway.url (host, port and path, e.g. http://risa-gateway.example:8080/axis/). */
	public static synchronized void start() throws IOException {
		URI uri = URI.create(ConfigProperties.getProperty("risa.gateway.url"));
		server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
		for (String service : SERVICES) {
			server.createContext(uri.getPath() + service, RisaGatewayStandIn::request);
		}
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private static void request(HttpExchange exchange) throws IOException {
		byte[] body = ("{\"reqid\":\"" + requests.incrementAndGet() + "\"}").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
