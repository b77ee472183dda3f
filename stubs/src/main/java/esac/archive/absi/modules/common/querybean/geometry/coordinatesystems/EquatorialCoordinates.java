/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.modules.common.querybean.geometry.coordinatesystems;

import java.io.Serializable;

/** A position on the sky: right ascension in hours, declination in degrees. */
public class EquatorialCoordinates implements Serializable {

	private static final long serialVersionUID = 1L;

	/** One coordinate value. */
	public static class Coordinate implements Serializable {

		private static final long serialVersionUID = 1L;

		private final Double value;

		private Coordinate(double value) {
			this.value = value;
		}

		public Double getValue() {
			return value;
		}
	}

	private final Coordinate ra;
	private final Coordinate dec;

	public EquatorialCoordinates(double raHours, double decDegrees) {
		this.ra = new Coordinate(raHours);
		this.dec = new Coordinate(decDegrees);
	}

	/** Right ascension in hours. */
	public Coordinate getRa() {
		return ra;
	}

	/** Declination in degrees. */
	public Coordinate getDec() {
		return dec;
	}
}
