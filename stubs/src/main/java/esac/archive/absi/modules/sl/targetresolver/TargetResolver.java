/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers.
 * The name services it would ask (SIMBAD, NED) are outside servers: this stand-in resolves names from the
 * catalogue file named by absi.target.resolver.catalogue in nxsa.properties (lines "name|ra degrees|dec degrees"). */
package esac.archive.absi.modules.sl.targetresolver;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import esac.archive.absi.interfaces.common.model.exceptions.RemoteServiceException;
import esac.archive.absi.modules.common.querybean.geometry.coordinatesystems.EquatorialCoordinates;
import esac.archive.absi.modules.cl.aio.util.EnvironmentDefs;

/** Resolves target names to sky positions. */
public class TargetResolver {

	/** The name services to ask. */
	public enum ResolverType {
		SIMBAD_NED
	}

	private final ResolverType resolverType;

	public TargetResolver(ResolverType resolverType) {
		this.resolverType = resolverType;
	}

	/**
	 * The position of a target whose name comes URL-encoded (RA in hours, Dec in degrees), or
	 * null when no service knows it. Names compare without case and blanks.
	 */
	public EquatorialCoordinates resolve(String encodedName) throws RemoteServiceException {
		try {
			String name = normalise(URLDecoder.decode(encodedName, "UTF-8"));
			File catalogue = new File(EnvironmentDefs.property("absi.target.resolver.catalogue"));
			for (String line : Files.readAllLines(catalogue.toPath(), StandardCharsets.UTF_8)) {
				String[] fields = line.split("\\|");
				if (fields.length == 3 && normalise(fields[0]).equals(name)) {
					return new EquatorialCoordinates(Double.parseDouble(fields[1].trim()) / 15d, Double.parseDouble(fields[2].trim()));
				}
			}
			return null;
		} catch (IOException e) {
			throw new RemoteServiceException(new IOException(resolverType + " resolver: " + e.getMessage(), e));
		}
	}

	private static String normalise(String name) {
		return name.replaceAll("\\s", "").toUpperCase();
	}
}
