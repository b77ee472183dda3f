package esac.archive.nxsa.sl.web.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds the synchronous queries of the archive TAP service, whose base URL is the setting
 * tap.url.
 */
public class TAPQueryBuilder {

	private static final String TARGET_NAME = "@TARGET_NAME@";

	private TAPQueryBuilder() {
	}

	/**
	 * @return the form-encoded ADQL query with the target, form-encoded too, in place of
	 *         '@TARGET_NAME@'
	 */
	public static String resolveSourceCatTarget(String target, String baseQuery) throws UnsupportedEncodingException {
		return baseQuery.replace(TARGET_NAME, URLEncoder.encode(target, "UTF-8"));
	}

	/**
	 * @return the TAP sync URL that runs the form-encoded ADQL query and answers in the format
	 */
	public static String getTAPQuery(String adql, String format) {
		return ConfigProperties.getProperty("tap.url") + "/sync?REQUEST=doQuery&LANG=ADQL&FORMAT=" + format + "&QUERY=" + adql;
	}
}
