/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.modules.common.skycoords;

/** Units of angle, each given by its size in arcseconds. */
public enum AngleUnit {
	RADIANS(648000 / Math.PI), DEGREES(3600), HOURS(54000), ARCMINUTES(60), ARCSECONDS(1);

	private final double arcseconds;

	AngleUnit(double arcseconds) {
		this.arcseconds = arcseconds;
	}

	/** The factor that turns a value in unit from into one in unit to. */
	public static Double convert(AngleUnit from, AngleUnit to) {
		return from.arcseconds / to.arcseconds;
	}
}
