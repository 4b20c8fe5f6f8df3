/*
 * Thumbnail helpers that do no image work: video thumbnails are always null, and extraction
 * returns the source bitmap unchanged, ignoring size and options.
 */
package android.media;

import android.graphics.Bitmap;

public class ThumbnailUtils {
    public static final int OPTIONS_RECYCLE_INPUT = 0x2;

    public static Bitmap createVideoThumbnail(String filePath, int kind) {
        return null;
    }

    public static Bitmap extractThumbnail(Bitmap source, int width, int height) {
        return source;
    }

    public static Bitmap extractThumbnail(Bitmap source, int width, int height, int options) {
        return source;
    }
}
