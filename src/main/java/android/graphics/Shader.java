/*
 * Base color source whose colorAt returns 0; subclasses override colorAt and use the static
 * helpers, which turn a color array into stop positions and a coordinate into an interpolated
 * color.
 */
package android.graphics;

/** A minimal subset of Android's Shader backed by Canvas evaluation. */
public class Shader {
    public enum TileMode { CLAMP, REPEAT, MIRROR, DECAL }

    int colorAt(float x, float y) {
        return 0;
    }

    /** Returns explicit stops or equal spacing. */
    static float[] stops(int[] colors, float[] positions) {
        if (colors == null || colors.length < 2) {
            throw new IllegalArgumentException("needs >= 2 number of colors");
        }
        float[] result = new float[colors.length];
        for (int i = 0; i < result.length; i++) {
            // Positions count only when their length matches the colors; otherwise three colors
            // get 0, 0.5 and 1.
            result[i] = positions != null && positions.length == colors.length ? positions[i]
                    : (float) i / (result.length - 1);
        }
        return result;
    }

    /** Mixes premultiplication-free ARGB colors along explicit positions. */
    static int mix(int[] colors, float[] positions, TileMode tile, float value) {
        // The tile mode first folds the coordinate: REPEAT turns 1.25 into 0.25, MIRROR turns 1.25
        // into 0.75, DECAL gives 0 outside 0 to 1, and CLAMP or null pins the value to that range.
        TileMode mode = tile == null ? TileMode.CLAMP : tile;
        switch (mode) {
            case REPEAT:
                value -= (float) Math.floor(value);
                break;
            case MIRROR:
                value = Math.abs(value) % 2;
                if (value > 1) {
                    value = 2 - value;
                }
                break;
            case DECAL:
                if (value < 0 || value > 1) {
                    return 0;
                }
                break;
            default:
                value = Math.max(0, Math.min(1, value));
                break;
        }
        if (value <= positions[0]) {
            return colors[0];
        }
        // Stops are read in ascending order, and the first stop at or above the value ends the
        // span; a zero-width span from duplicate stops takes the later color.
        for (int i = 1; i < colors.length; i++) {
            if (value <= positions[i]) {
                float span = positions[i] - positions[i - 1];
                float amount = span <= 0 ? 1 : (value - positions[i - 1]) / span;
                int result = 0;
                // Shifts 0, 8, 16 and 24 blend blue, green, red and alpha one byte at a time:
                // halfway from 0xFF000000 to 0xFFFFFFFF rounds each color byte 127.5 to 128,
                // giving 0xFF808080.
                for (int shift = 0; shift <= 24; shift += 8) {
                    int first = colors[i - 1] >>> shift & 0xFF;
                    int second = colors[i] >>> shift & 0xFF;
                    result |= Math.round(first + (second - first) * amount) << shift;
                }
                return result;
            }
        }
        return colors[colors.length - 1];
    }
}
