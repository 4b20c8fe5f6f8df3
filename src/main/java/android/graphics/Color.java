/*
 * Named colors as packed 0xAARRGGBB ints, and builders that pack separate channels the same way.
 */
package android.graphics;

public class Color {
    public static final int BLACK = 0xFF000000;
    public static final int DKGRAY = 0xFF444444;
    public static final int GRAY = 0xFF888888;
    public static final int LTGRAY = 0xFFCCCCCC;
    public static final int WHITE = 0xFFFFFFFF;
    public static final int RED = 0xFFFF0000;
    public static final int GREEN = 0xFF00FF00;
    public static final int BLUE = 0xFF0000FF;
    public static final int YELLOW = 0xFFFFFF00;
    public static final int CYAN = 0xFF00FFFF;
    public static final int MAGENTA = 0xFFFF00FF;
    public static final int TRANSPARENT = 0;

    public static int argb(int alpha, int red, int green, int blue) {
        // Each channel must be 0 to 255, since nothing masks it. Example: argb(255, 18, 52, 86)
        // packs to 0xFF123456.
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    public static int rgb(int red, int green, int blue) {
        // Alpha is fixed at 255, so the color is fully opaque.
        return argb(255, red, green, blue);
    }
}
