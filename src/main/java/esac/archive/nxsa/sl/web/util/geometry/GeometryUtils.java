package esac.archive.nxsa.sl.web.util.geometry;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Sexagesimal formatting of equatorial coordinates.
 */
public class GeometryUtils {

	private GeometryUtils() {
	}

	/**
	 * Formats a right ascension given in decimal hours as "hh:mm:ss.ss", or "hhh mmm ss.sss" when
	 * extended (no double quote in either form).
	 */
	public static String formatDecimalRa(BigDecimal raHours, boolean extended) {
		// hundredths of a second of time, rounded once so that 59.999s carries into the minute
		long hundredths = raHours.multiply(BigDecimal.valueOf(360000)).setScale(0, RoundingMode.HALF_UP).longValue();
		hundredths = ((hundredths % 8640000) + 8640000) % 8640000;
		long hh = hundredths / 360000;
		long mm = (hundredths / 6000) % 60;
		long ss = (hundredths / 100) % 60;
		long cs = hundredths % 100;
		if (extended) {
			return String.format("%02dh %02dm %02d.%02ds", hh, mm, ss, cs);
		}
		return String.format("%02d:%02d:%02d.%02d", hh, mm, ss, cs);
	}

	/**
	 * Formats a declination given in decimal degrees as "+dd:mm:ss.s", or "+dd° mm' ss.s\"" when
	 * extended.
	 */
	public static String formatDecimalDec(BigDecimal decDeg, boolean extended) {
		String sign = decDeg.signum() < 0 ? "-" : "+";
		// tenths of an arcsecond
		long tenths = decDeg.abs().multiply(BigDecimal.valueOf(36000)).setScale(0, RoundingMode.HALF_UP).longValue();
		if (tenths == 0) {
			sign = "+";
		}
		long dd = tenths / 36000;
		long mm = (tenths / 600) % 60;
		long ss = (tenths / 10) % 60;
		long ds = tenths % 10;
		if (extended) {
			return String.format("%s%02d\u00b0 %02d' %02d.%d\"", sign, dd, mm, ss, ds);
		}
		return String.format("%s%02d:%02d:%02d.%d", sign, dd, mm, ss, ds);
	}

	/**
	 * @return the right ascension in degrees (15 degrees an hour)
	 */
	public static Double convertRaInDecimalHoursToDecimalDegrees(Double raHours) {
		return raHours * 15;
	}
}
