/* Stand-in for the archive TAP service (an outside server), which TargetListFileUploadServlet asks through
 * TAPQueryBuilder: it listens at the URL of the setting tap.url, runs the synchronous ADQL query it receives
 * on the archive database (settings jdbc.*) and answers {"data":[["<value>",...],...]} with string values. */
package esac.archive.nxsa.standins;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import esac.archive.nxsa.sl.web.util.ConfigProperties;

/** The archive TAP service: synchronous ADQL queries, JSON answers. */
public final class TapStandIn {

	private static HttpServer server;

	private TapStandIn() {
	}

	/** Listens at tap.url, whose /sync path takes the queries. */
	public static synchronized void start() throws IOException {
		URI uri = URI.create(ConfigProperties.getProperty("tap.url"));
		server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
		server.createContext(uri.getPath() + "/sync", TapStandIn::sync);
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private static void sync(HttpExchange exchange) throws IOException {
		Map<String, String> parameters = new HashMap<String, String>();
		// Parameters come only from the URL query string; a form-encoded POST body, which a TAP
		// service also accepts, is ignored here.
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				parameters.put(pair.substring(0, equals).toUpperCase(), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
		}
		if (!"doQuery".equals(parameters.get("REQUEST")) || !"ADQL".equals(parameters.get("LANG"))
				|| !"json".equals(parameters.get("FORMAT")) || parameters.get("QUERY") == null) {
			answer(exchange, 400, "Expected REQUEST=doQuery, LANG=ADQL, FORMAT=json and QUERY");
			return;
		}
		try (Connection connection = DriverManager.getConnection(ConfigProperties.getProperty("jdbc.url"),
				ConfigProperties.getProperty("jdbc.user"), ConfigProperties.getProperty("jdbc.password"))) {
			// The QUERY text goes to the JDBC database as it stands, without the ADQL-to-SQL
			// translation a real TAP service does, so ADQL syntax works here only where the
			// database accepts it as SQL.
			try (Statement statement = connection.createStatement(); ResultSet rows = statement.executeQuery(parameters.get("QUERY"))) {
				JSONArray data = new JSONArray();
				int columns = rows.getMetaData().getColumnCount();
				while (rows.next()) {
					JSONArray row = new JSONArray();
					for (int i = 1; i <= columns; i++) {
						row.put(rows.getString(i) == null ? JSONObject.NULL : rows.getString(i));
					}
					data.put(row);
				}
				answer(exchange, 200, new JSONObject().put("data", data).toString());
			}
		} catch (Exception e) {
			answer(exchange, 400, "Query failed: " + e.getMessage());
		}
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
