package android.graphics;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/** ARGB pixels, row by row, whatever the config. */
public final class Bitmap {
    public enum Config { ALPHA_8, RGB_565, ARGB_4444, ARGB_8888, RGBA_F16, HARDWARE, RGBA_1010102 }

    public enum CompressFormat { JPEG, PNG, WEBP, WEBP_LOSSY, WEBP_LOSSLESS }

    /** Unpremultiplied ARGB, pixels[y * width + x]. */
    final int[] pixels;
    private final int width;
    private final int height;

    private Bitmap(int[] pixels, int width, int height) {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
    }

    /** Starts fully transparent. */
    public static Bitmap createBitmap(int width, int height, Config config) {
        // Config is ignored; pixels are always int ARGB.
        return new Bitmap(new int[width * height], width, height);
    }

    public static Bitmap createBitmap(int[] colors, int width, int height, Config config) {
        int[] pixels = new int[width * height];
        // colors needs at least width * height entries or arraycopy throws, and extra entries are
        // ignored. The array is copied, so later changes to colors do not show.
        System.arraycopy(colors, 0, pixels, 0, pixels.length);
        return new Bitmap(pixels, width, height);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Draws the color over the pixel (source-over). */
    void blend(int x, int y, int argb) {
        // Callers keep x and y inside the bitmap; an x past the width lands on the next row.
        int index = y * width + x;
        int sa = argb >>> 24;
        if (sa == 255) {
            pixels[index] = argb;
            return;
        }
        if (sa == 0) return;
        int dst = pixels[index];
        int da = dst >>> 24;
        // Straight alpha: out = (src * sa + dst * da * (1 - sa)) / outAlpha, per channel.
        int under = da * (255 - sa) / 255;
        // Example: sa 128 over an opaque pixel gives under 127 and alpha 255. White over black
        // then gives (255*128 + 0 + 127) / 255 = 128 per channel.
        int alpha = sa + under;
        int out = alpha << 24;
        // Shifts 0, 8 and 16 are blue, green and red. alpha is at least sa, so it is never 0 here.
        // Adding alpha / 2 rounds to nearest.
        for (int shift = 0; shift <= 16; shift += 8) {
            int s = (argb >>> shift) & 0xff, d = (dst >>> shift) & 0xff;
            out |= ((s * sa + d * under + alpha / 2) / alpha) << shift;
        }
        pixels[index] = out;
    }

    /** Only PNG is written; the quality does not change lossless output. False when nothing was written. */
    public boolean compress(CompressFormat format, int quality, OutputStream stream) {
        if (format != CompressFormat.PNG) return false;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        // Pixels are straight ARGB, as TYPE_INT_ARGB expects, so they go in unconverted.
        image.setRGB(0, 0, width, height, pixels, 0, width);
        try {
            // ImageIO.write answers false when no writer takes the format.
            return ImageIO.write(image, "png", stream);
        } catch (IOException failed) {
            return false;
        }
    }
}
