/*
 * Converts a dimension in a given unit to pixels, using the display's scale factors.
 */
package android.util;

public class TypedValue {
    public static final int COMPLEX_UNIT_PX = 0;
    public static final int COMPLEX_UNIT_DIP = 1;
    public static final int COMPLEX_UNIT_SP = 2;

    /** The size in pixels; an unknown unit gives 0. */
    public static float applyDimension(int unit, float value, DisplayMetrics metrics) {
        return switch (unit) {
            case COMPLEX_UNIT_PX -> value;
            // With density 2, as Resources sets it, 8 dip gives 16 px.
            case COMPLEX_UNIT_DIP -> value * metrics.density;
            case COMPLEX_UNIT_SP -> value * metrics.scaledDensity;
            default -> 0;
        };
    }
}
