package esac.archive.nxsa.sl.web.util;

import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The NXSA settings, read once from the classpath resource nxsa.properties.
 */
public class ConfigProperties {

	private static final Logger logger = Logger.getLogger(ConfigProperties.class);

	private static final String RESOURCE = "nxsa.properties";

	private static final Properties properties = load();

	private ConfigProperties() {
	}

	/**
	 * @return the value of the key, or null when it is not set
	 */
	public static String getProperty(String key) {
		return properties.getProperty(key);
	}

	private static Properties load() {
		Properties props = new Properties();
		try (InputStream in = ConfigProperties.class.getClassLoader().getResourceAsStream(RESOURCE)) {
			if (in == null) {
				logger.error("Resource " + RESOURCE + " not found in the classpath");
			} else {
				props.load(in);
			}
		} catch (Exception e) {
			logger.error("Error reading " + RESOURCE, e);
		}
		return props;
	}
}
