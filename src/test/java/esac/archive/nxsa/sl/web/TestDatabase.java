package esac.archive.nxsa.sl.web;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import esac.archive.nxsa.sl.web.util.ConfigProperties;

/**
 * The test database named by jdbc.url (src/test/resources/nxsa.properties), made anew from the
 * schema file and the tests' rows.
 */
public final class TestDatabase {

	private TestDatabase() {
	}

	public static void reset() throws Exception {
		String url = ConfigProperties.getProperty("jdbc.url");
		String name = url.substring(url.lastIndexOf('/') + 1);
		String user = ConfigProperties.getProperty("jdbc.user");
		try (Connection admin = DriverManager.getConnection(url.substring(0, url.lastIndexOf('/') + 1) + "postgres", user, "");
				Statement statement = admin.createStatement()) {
			statement.execute("DROP DATABASE IF EXISTS " + name + " WITH (FORCE)");
			statement.execute("CREATE DATABASE " + name);
		}
		execute("src/main/resources/nxsa-schema.sql");
		execute("src/test/resources/test-data.sql");
	}

	/** Runs an SQL file (statements separated by ";" at line ends). */
	public static void execute(String file) throws Exception {
		String sql = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
		try (Connection connection = DriverManager.getConnection(ConfigProperties.getProperty("jdbc.url"),
				ConfigProperties.getProperty("jdbc.user"), ""); Statement statement = connection.createStatement()) {
			statement.execute(sql);
		}
	}

	/** The first column of the first row of a query with these parameters, or null. */
	public static Object value(String query, Object... parameters) throws Exception {
		try (Connection connection = DriverManager.getConnection(ConfigProperties.getProperty("jdbc.url"),
				ConfigProperties.getProperty("jdbc.user"), ""); java.sql.PreparedStatement statement = connection.prepareStatement(query)) {
			for (int i = 0; i < parameters.length; i++) {
				statement.setObject(i + 1, parameters[i]);
			}
			try (java.sql.ResultSet resultSet = statement.executeQuery()) {
				return resultSet.next() ? resultSet.getObject(1) : null;
			}
		}
	}
}
