/*
 * Colors a point by its distance from a center, divided by the radius, passed through the shared
 * stop and mix helpers in Shader.
 */
package android.graphics;

/** Radial gradient shader. */
public class RadialGradient extends Shader {
    private final float cx;
    private final float cy;
    private final float radius;
    private final float[] positions;
    private final int[] colors;
    private final TileMode tile;

    public RadialGradient(float cx, float cy, float radius, int centerColor, int edgeColor,
            TileMode tile) {
        this(cx, cy, radius, new int[]{centerColor, edgeColor}, null, tile);
    }

    public RadialGradient(float cx, float cy, float radius, int[] colors, float[] positions,
            TileMode tile) {
        // The radius is the divisor in colorAt, so it must be positive.
        if (radius <= 0) {
            throw new IllegalArgumentException("radius must be > 0");
        }
        this.cx = cx;
        this.cy = cy;
        this.radius = radius;
        this.positions = stops(colors, positions);
        this.colors = colors.clone();
        this.tile = tile;
    }

    @Override
    int colorAt(float x, float y) {
        // With radius 100, a point 50 away gives 0.5, halfway between two evenly spaced colors.
        return mix(colors, positions, tile, (float) Math.hypot(x - cx, y - cy) / radius);
    }
}
