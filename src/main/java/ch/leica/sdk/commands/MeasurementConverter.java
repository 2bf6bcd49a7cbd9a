package ch.leica.sdk.commands;

/**
 * The unit codes a meter sends beside its values; a value arrives in the unit its code names.
 * Distance units: 0 m, 1 mm, 2 cm, 3 ft, 4 in, 5 yd. Angle units: 0 degree, 1 rad, 2 %, 3 mm/m.
 */
public final class MeasurementConverter {
    /**
     * The index is the distance unit code, so the order must follow the codes in the class
     * comment.
     */
    private static final String[] DISTANCE_UNITS = {"m", "mm", "cm", "ft", "in", "yd"};
    private static final short DEGREE = 0;

    /** The unit of a direction value that came without its unit. */
    public static short getDefaultDirectionAngleUnit() {
        return DEGREE;
    }

    /** The name of a distance unit code, or "" for an unknown code. */
    public static String getDistanceUnitName(short unit) {
        // Codes outside 0 to 5, such as an unset unit, give an empty name rather than an
        // exception.
        return unit >= 0 && unit < DISTANCE_UNITS.length ? DISTANCE_UNITS[unit] : "";
    }
}
