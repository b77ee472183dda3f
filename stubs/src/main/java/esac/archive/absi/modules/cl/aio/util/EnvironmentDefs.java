/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.modules.cl.aio.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

import org.apache.log4j.Logger;

import esac.archive.absi.interfaces.common.entitymodel.ArchiveModel;
import esac.archive.absi.modules.cl.aio.factory.ProjectClassesFactory;

/**
 * The framework settings: the "absi.*" keys of the classpath resource nxsa.properties.
 * A missing resource or key is an IllegalStateException.
 */
public final class EnvironmentDefs {

	private static final Logger logger = Logger.getLogger(EnvironmentDefs.class);
	private static final String RESOURCE = "nxsa.properties";
	private static Properties properties;
	private static ProjectClassesFactory projectClassesFactory;

	private EnvironmentDefs() {
	}

	/** The value of an nxsa.properties key, trimmed; never null (other stubs read their settings here). */
	public static synchronized String property(String key) {
		if (properties == null) {
			Properties loaded = new Properties();
			InputStream in = EnvironmentDefs.class.getClassLoader().getResourceAsStream(RESOURCE);
			if (in == null) {
				throw new IllegalStateException("Resource " + RESOURCE + " not found on the classpath");
			}
			try {
				loaded.load(in);
				in.close();
			} catch (IOException e) {
				throw new IllegalStateException("Cannot read " + RESOURCE, e);
			}
			properties = loaded;
		}
		String value = properties.getProperty(key);
		if (value == null) {
			throw new IllegalStateException("Key " + key + " missing in " + RESOURCE);
		}
		return value.trim();
	}

	public static String getPROJECT() {
		return property("absi.project");
	}

	/** The project's factory, created once from the class named by absi.project.classes.factory. */
	public static synchronized ProjectClassesFactory getProjectClassesFactory() {
		if (projectClassesFactory == null) {
			String className = property("absi.project.classes.factory");
			try {
				projectClassesFactory = (ProjectClassesFactory) Class.forName(className).getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				throw new IllegalStateException("Cannot create the project classes factory " + className, e);
			}
			logger.info("Project classes factory: " + className);
		}
		return projectClassesFactory;
	}

	/** The archive model: getInstance() of the class named by absi.archive.model.class. */
	public static ArchiveModel getARCHIVE_MODEL() {
		String className = property("absi.archive.model.class");
		try {
			return (ArchiveModel) Class.forName(className).getMethod("getInstance").invoke(null);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot get the archive model " + className, e);
		}
	}

	public static String getDEFAULT_USERNAME() {
		return property("absi.default.username");
	}

	public static String getDEFAULT_AIOPASSWORD() {
		return property("absi.default.aiopassword");
	}

	/** The host stamped into the user cookies. */
	public static String getSERVERHOST() {
		return property("absi.serverhost");
	}

	/** The return types written page after page into one document. */
	public static Collection<String> getStreamedFormats() {
		Collection<String> formats = new ArrayList<String>();
		for (String format : property("absi.streamed.formats").split(",")) {
			if (format.trim().length() > 0) {
				formats.add(format.trim());
			}
		}
		return formats;
	}

	public static int getDEFAULT_PAGE_SIZE() {
		return Integer.parseInt(property("absi.default.page.size"));
	}

	/** The prefix of the links written into the results. */
	public static String getPRODSERVERURL() {
		return property("absi.prodserver.url");
	}
}
