package esac.archive.nxsa.sl.web.util.geometry;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Constants of the coordinate and date display.
 */
public class GeometryConstants {

	/** Display format of the proprietary end date (UTC). */
	public static final DateFormat DATE_FORMAT = createDateFormat();

	private GeometryConstants() {
	}

	private static DateFormat createDateFormat() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return dateFormat;
	}
}
