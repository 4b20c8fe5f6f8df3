/*
 * Rasterizes drawing calls into a Bitmap in software, with no anti-aliasing. Each call builds a
 * per-pixel coverage mask. Geometry arrives as lists of flat x,y float arrays. `moved` shifts them
 * by the accumulated translation. `fill` scan-converts them with even-odd or nonzero winding, and
 * `stroke` marks pixels near each segment. `paint` or a direct loop then sends colors through
 * `put`, which applies the current clip mask. Clipping and translation form the only shared state,
 * and save/restore push and pop copies of it. With no target bitmap, every draw and clip call
 * returns early and the size reads as zero.
 */
package android.graphics;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/** Headless {@link Canvas} drawing paths with per-pixel coverage. */
public class Canvas {

    private final Bitmap bitmap;
    /**
     * Each entry is {clip copy or null, dx as Float, dy as Float}, with the latest save on top.
     */
    private final Deque<Object[]> saved = new ArrayDeque<>();
    /**
     * Null means no clip. Otherwise it holds one flag per pixel in row-major order (width*height),
     * where true means drawing is allowed.
     */
    private boolean[] clip;
    /**
     * Translation is the only transform; there is no scale or rotation.
     */
    private float dx;
    private float dy;

    public Canvas() {
        this(null);
    }

    public Canvas(Bitmap target) {
        bitmap = target;
    }

    public int getWidth() {
        return bitmap == null ? 0 : bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap == null ? 0 : bitmap.getHeight();
    }

    public boolean isHardwareAccelerated() {
        return false;
    }

    /**
     * Returns the stack depth after the push, which equals getSaveCount() before it. For example,
     * the first save returns 1, and restoreToCount(1) then pops back to an empty stack.
     */
    public int save() {
        saved.push(new Object[] {clip == null ? null : clip.clone(), dx, dy});
        return saved.size();
    }

    /**
     * The layer variants ignore bounds, paint and alpha and only save clip and offset; no
     * offscreen layer is made.
     */
    public int saveLayer(RectF bounds, Paint paint) {
        return save();
    }

    public int saveLayer(float left, float top, float right, float bottom, Paint paint) {
        return save();
    }

    public int saveLayerAlpha(RectF bounds, int alpha) {
        return save();
    }

    public void restore() {
        // Restoring with nothing saved is a no-op.
        if (saved.isEmpty()) {
            return;
        }
        Object[] state = saved.pop();
        clip = (boolean[]) state[0];
        dx = (Float) state[1];
        dy = (Float) state[2];
    }

    public int getSaveCount() {
        // The unsaved base level counts as one, so this is 1 with nothing saved.
        return saved.size() + 1;
    }

    public void restoreToCount(int count) {
        // Pops while the depth is at least count, clamped to 1. For example, with three saves,
        // restoreToCount(2) leaves one save. A count of 0 or less empties the stack, and the loop
        // stops once it is empty.
        while (saved.size() >= Math.max(1, count)) {
            restore();
        }
    }

    public void translate(float x, float y) {
        // Offsets accumulate; only restore undoes them.
        dx += x;
        dy += y;
    }

    /**
     * Clips to the path's fill area (no stroke, no paint) after translation. It returns whether
     * any pixel stays visible.
     */
    public boolean clipPath(Path path) {
        if (bitmap == null) {
            return false;
        }
        boolean[] coverage = new boolean[bitmap.getWidth() * bitmap.getHeight()];
        fill(moved(path.contours()), coverage, path.evenOdd());
        return intersect(coverage);
    }

    public boolean clipRect(float left, float top, float right, float bottom) {
        if (bitmap == null) {
            return false;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        boolean[] coverage = new boolean[width * height];
        // Edges round to the nearest pixel and clamp to the bitmap. For example, left 0.4 and
        // right 10.6 cover columns 0 to 10. If right is at or before left, the clip becomes empty
        // and this returns false.
        int x0 = Math.max(0, Math.round(left + dx));
        int y0 = Math.max(0, Math.round(top + dy));
        int x1 = Math.min(width, Math.round(right + dx));
        int y1 = Math.min(height, Math.round(bottom + dy));
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                coverage[y * width + x] = true;
            }
        }
        return intersect(coverage);
    }

    public boolean clipRect(RectF rect) {
        return clipRect(rect.left, rect.top, rect.right, rect.bottom);
    }

    public boolean clipRect(Rect rect) {
        return clipRect(rect.left, rect.top, rect.right, rect.bottom);
    }

    public boolean clipRect(int left, int top, int right, int bottom) {
        // The cast sends the call to the float overload instead of back into this one.
        return clipRect((float) left, top, right, bottom);
    }

    /**
     * ANDs the new mask with the old clip in place, then adopts the mask as the clip. With no
     * prior clip the mask is taken as is. It returns true if any pixel is still set.
     */
    private boolean intersect(boolean[] coverage) {
        boolean visible = false;
        for (int i = 0; i < coverage.length; i++) {
            if (clip != null && !clip[i]) {
                coverage[i] = false;
            }
            visible |= coverage[i];
        }
        clip = coverage;
        return visible;
    }

    /**
     * Goes through put, so the clip applies but the translation does not.
     */
    public void drawColor(int color) {
        if (bitmap == null) {
            return;
        }
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                put(x, y, color);
            }
        }
    }

    public void drawARGB(int a, int r, int g, int b) {
        drawColor(Color.argb(a, r, g, b));
    }

    public void drawRGB(int r, int g, int b) {
        drawColor(Color.rgb(r, g, b));
    }

    public void drawPaint(Paint paint) {
        if (bitmap == null) {
            return;
        }
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                // Samples at each pixel centre minus the offset, so shaders see untranslated
                // canvas coordinates.
                put(x, y, paint.colorAt(x + 0.5f - dx, y + 0.5f - dy));
            }
        }
    }

    public void drawRect(float left, float top, float right, float bottom, Paint paint) {
        // Builds one contour that repeats its first corner to close, and fills it with nonzero
        // winding.
        draw(List.of(new float[] {
                left, top, right, top, right, bottom, left, bottom, left, top
        }), paint, false);
    }

    public void drawRect(RectF rect, Paint paint) {
        drawRect(rect.left, rect.top, rect.right, rect.bottom, paint);
    }

    public void drawRect(Rect rect, Paint paint) {
        drawRect(rect.left, rect.top, rect.right, rect.bottom, paint);
    }

    public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
        Path path = new Path();
        path.addRoundRect(rect, rx, ry, Path.Direction.CW);
        drawPath(path, paint);
    }

    public void drawRoundRect(float left, float top, float right, float bottom,
                              float rx, float ry, Paint paint) {
        drawRoundRect(new RectF(left, top, right, bottom), rx, ry, paint);
    }

    public void drawCircle(float cx, float cy, float radius, Paint paint) {
        drawOval(new RectF(cx - radius, cy - radius, cx + radius, cy + radius), paint);
    }

    public void drawOval(RectF oval, Paint paint) {
        // A closed 360-degree sweep with no centre point.
        drawPath(arc(oval, 0f, 360f, false, true), paint);
    }

    public void drawOval(float left, float top, float right, float bottom, Paint paint) {
        drawOval(new RectF(left, top, right, bottom), paint);
    }

    public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter,
                        Paint paint) {
        // The contour is closed for wedges (useCenter) or full sweeps. Otherwise it stays an open
        // arc.
        drawPath(arc(oval, startAngle, sweepAngle, useCenter,
                useCenter || Math.abs(sweepAngle) >= 360f), paint);
    }

    public void drawArc(float left, float top, float right, float bottom,
                        float startAngle, float sweepAngle, boolean useCenter,
                        Paint paint) {
        drawArc(new RectF(left, top, right, bottom), startAngle, sweepAngle,
                useCenter, paint);
    }

    /**
     * Angles are in degrees; cos goes to x and sin to y. The sweep is clamped to ±360, and steps =
     * max(4, ceil(|sweep|/6)) gives segments of at most about 6 degrees. For example, a 90-degree
     * sweep gives 15 steps (16 points), and a 10-degree sweep gives the minimum of 4.
     */
    private static Path arc(RectF oval, float start, float sweep, boolean center, boolean close) {
        Path path = new Path();
        float centerX = oval.centerX();
        float centerY = oval.centerY();
        float rx = oval.width() / 2f;
        float ry = oval.height() / 2f;
        sweep = Math.max(-360f, Math.min(360f, sweep));
        if (center) {
            // With a centre, every arc point becomes a lineTo after the centre, forming a wedge.
            path.moveTo(centerX, centerY);
        }
        int steps = Math.max(4, (int) Math.ceil(Math.abs(sweep) / 6f));
        for (int i = 0; i <= steps; i++) {
            double radians = Math.toRadians(start + sweep * i / steps);
            float x = centerX + (float) (rx * Math.cos(radians));
            float y = centerY + (float) (ry * Math.sin(radians));
            if (i == 0 && !center) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        if (close) {
            path.close();
        }
        return path;
    }

    public void drawLine(float x1, float y1, float x2, float y2, Paint paint) {
        if (bitmap == null) {
            return;
        }
        boolean[] coverage = new boolean[bitmap.getWidth() * bitmap.getHeight()];
        // Always stroked, whatever the paint style. A width of 0 becomes 1 pixel, and the segment
        // is translated first.
        stroke(moved(List.of(new float[] {x1, y1, x2, y2})),
                Math.max(1f, paint.getStrokeWidth()), coverage);
        paint(coverage, paint);
    }

    public void drawLines(float[] points, Paint paint) {
        // Reads the points in groups of four and ignores a trailing partial group. For example, 6
        // floats draw one line.
        for (int i = 0; i + 3 < points.length; i += 4) {
            drawLine(points[i], points[i + 1], points[i + 2], points[i + 3], paint);
        }
    }

    public void drawPoint(float x, float y, Paint paint) {
        // Radius is at least 0.5, so a zero stroke width still gives a 1-pixel-diameter dot.
        drawCircle(x, y, Math.max(.5f, paint.getStrokeWidth() / 2f), paint);
    }

    public void drawPath(Path path, Paint paint) {
        draw(path.contours(), paint, path.evenOdd());
    }

    // Text is not rendered.
    public void drawText(String text, float x, float y, Paint paint) {
    }

    public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
    }

    public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
    }

    public void drawText(String text, int start, int end, float x, float y, Paint paint) {
    }

    public void drawBitmap(Bitmap source, float left, float top, Paint paint) {
        if (source == null) {
            return;
        }
        // Destination is the source size, so the image is drawn unscaled.
        drawBitmap(source, null, new RectF(left, top,
                left + source.getWidth(), top + source.getHeight()), paint);
    }

    public void drawBitmap(Bitmap source, Rect src, Rect dst, Paint paint) {
        drawBitmap(source, src,
                dst == null ? null : new RectF(dst.left, dst.top, dst.right, dst.bottom), paint);
    }

    public void drawBitmap(Bitmap source, Rect src, RectF dst, Paint paint) {
        // Nothing is drawn without a target, a source, or a non-empty destination.
        if (bitmap == null || source == null || dst == null || dst.isEmpty()) {
            return;
        }
        Rect region = src != null ? src : new Rect(0, 0, source.getWidth(), source.getHeight());
        if (region.isEmpty()) {
            return;
        }
        // Only the paint's alpha is used; its color and shader are ignored.
        int alpha = paint == null ? 255 : paint.getAlpha();
        // Floor and ceil cover every pixel the translated destination touches. Each pixel centre
        // maps back to u,v in the destination and then to the nearest source pixel in the region.
        // For example, with dst.left 0, width 20, a region width of 10 and no offset, pixel x=5
        // gives u=0.275 and sx=2.
        int x0 = (int) Math.floor(dst.left + dx);
        int y0 = (int) Math.floor(dst.top + dy);
        int x1 = (int) Math.ceil(dst.right + dx);
        int y1 = (int) Math.ceil(dst.bottom + dy);
        for (int y = Math.max(0, y0); y < Math.min(bitmap.getHeight(), y1); y++) {
            float v = (y + .5f - dy - dst.top) / dst.height();
            int sy = region.top + (int) Math.floor(v * region.height());
            // Skips rows mapped outside the region or the source itself, since src may extend past
            // the source bounds.
            if (sy < region.top || sy >= region.bottom || sy < 0
                    || sy >= source.getHeight()) {
                continue;
            }
            for (int x = Math.max(0, x0); x < Math.min(bitmap.getWidth(), x1); x++) {
                float u = (x + .5f - dx - dst.left) / dst.width();
                int sx = region.left + (int) Math.floor(u * region.width());
                if (sx < region.left || sx >= region.right || sx < 0
                        || sx >= source.getWidth()) {
                    continue;
                }
                int color = source.pixels[sy * source.getWidth() + sx];
                if (alpha < 255) {
                    // Scales only the alpha byte, with truncation: source alpha 200 and paint
                    // alpha 128 give 100.
                    color = (color & 0x00FFFFFF) | ((((color >>> 24) * alpha) / 255) << 24);
                }
                put(x, y, color);
            }
        }
    }

    private void put(int x, int y, int color) {
        // Drops out-of-range or clipped-out pixels when a clip exists. With no clip, callers only
        // pass in-range coordinates.
        if (clip != null && (x < 0 || y < 0 || x >= bitmap.getWidth()
                || y >= bitmap.getHeight() || !clip[y * bitmap.getWidth() + x])) {
            return;
        }
        bitmap.blend(x, y, color);
    }

    private List<float[]> moved(List<float[]> contours) {
        // With no offset the caller's list is returned unchanged. Otherwise each array is cloned
        // before shifting, so the path's own arrays stay untouched.
        if (dx == 0f && dy == 0f) {
            return contours;
        }
        List<float[]> shifted = new ArrayList<>(contours.size());
        for (float[] contour : contours) {
            float[] copy = contour.clone();
            for (int i = 0; i + 1 < copy.length; i += 2) {
                copy[i] += dx;
                copy[i + 1] += dy;
            }
            shifted.add(copy);
        }
        return shifted;
    }

    /**
     * Geometry is translated here, so callers pass untranslated contours.
     */
    private void draw(List<float[]> contours, Paint paint, boolean evenOdd) {
        if (bitmap == null || contours.isEmpty()) {
            return;
        }
        contours = moved(contours);
        boolean[] coverage = new boolean[bitmap.getWidth() * bitmap.getHeight()];
        // FILL only fills, STROKE only strokes, and FILL_AND_STROKE does both into one mask.
        // Pixels covered by both are therefore painted once.
        if (paint.getStyle() != Paint.Style.STROKE) {
            fill(contours, coverage, evenOdd);
        }
        if (paint.getStyle() != Paint.Style.FILL) {
            stroke(contours, Math.max(1f, paint.getStrokeWidth()), coverage);
        }
        paint(coverage, paint);
    }

    /**
     * Scans each row at pixel centre y+0.5. Every contour is treated as closed through the
     * wrap-around edge from its last point to its first. Each crossing records its x and +1 for
     * downward or -1 for upward edges.
     */
    private void fill(List<float[]> contours, boolean[] coverage, boolean evenOdd) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        List<float[]> crossings = new ArrayList<>();
        for (int y = 0; y < height; y++) {
            float scan = y + .5f;
            crossings.clear();
            for (float[] c : contours) {
                int count = c.length / 2;
                for (int i = 0; i < count; i++) {
                    float x1 = c[i * 2];
                    float y1 = c[i * 2 + 1];
                    int next = (i + 1) % count;
                    float x2 = c[next * 2];
                    float y2 = c[next * 2 + 1];
                    // The half-open test counts a vertex lying exactly on the scanline once, not
                    // twice.
                    if ((y1 <= scan) != (y2 <= scan)) {
                        float x = x1 + (scan - y1) / (y2 - y1) * (x2 - x1);
                        crossings.add(new float[] {x, y2 > y1 ? 1f : -1f});
                    }
                }
            }
            crossings.sort((a, b) -> Float.compare(a[0], b[0]));
            int winding = 0;
            for (int i = 0; i + 1 < crossings.size(); i++) {
                // Even-odd counts crossings; nonzero sums edge directions. Each span is filled
                // between the current crossing and the next.
                winding += evenOdd ? 1 : (int) crossings.get(i)[1];
                if (evenOdd ? winding % 2 != 0 : winding != 0) {
                    // Covers pixels whose centre x+0.5 lies inside the span. For example,
                    // crossings at 2.0 and 5.0 give start 2 and end 4. If start is past end, the
                    // span is empty.
                    int start = Math.max(0, (int) Math.ceil(crossings.get(i)[0] - .5f));
                    int end = Math.min(width - 1,
                            (int) Math.floor(crossings.get(i + 1)[0] - .5f));
                    for (int x = start; x <= end; x++) {
                        coverage[y * width + x] = true;
                    }
                }
            }
        }
    }

    /**
     * Marks each pixel whose centre is within half the width of a segment between consecutive
     * points. This gives rounded ends and joins; the paint's cap and join settings are not
     * consulted. The local dx/dy below are distances and hide the translation fields.
     */
    private void stroke(List<float[]> contours, float strokeWidth, boolean[] coverage) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float radius = strokeWidth / 2f;
        float square = radius * radius;
        for (float[] c : contours) {
            // Visits each consecutive point pair. A single-point contour runs once with both ends
            // equal and yields a dot.
            for (int i = 0; i + 3 < c.length || (i == 0 && c.length == 2); i += 2) {
                float x1 = c[i];
                float y1 = c[i + 1];
                float x2 = c.length == 2 ? x1 : c[i + 2];
                float y2 = c.length == 2 ? y1 : c[i + 3];
                // The bounding box, grown by the radius and clamped to the bitmap, limits the
                // pixels tested.
                int left = Math.max(0, (int) Math.floor(Math.min(x1, x2) - radius));
                int right = Math.min(width - 1,
                        (int) Math.ceil(Math.max(x1, x2) + radius));
                int top = Math.max(0, (int) Math.floor(Math.min(y1, y2) - radius));
                int bottom = Math.min(height - 1,
                        (int) Math.ceil(Math.max(y1, y2) + radius));
                float sx = x2 - x1;
                float sy = y2 - y1;
                float length = sx * sx + sy * sy;
                for (int y = top; y <= bottom; y++) {
                    for (int x = left; x <= right; x++) {
                        float px = x + .5f - x1;
                        float py = y + .5f - y1;
                        // t projects the pixel centre onto the segment, clamped to [0,1]. A
                        // zero-length segment uses t=0, which is the distance to the point.
                        float t = length == 0 ? 0
                                : Math.max(0, Math.min(1, (px * sx + py * sy) / length));
                        float dx = px - t * sx;
                        float dy = py - t * sy;
                        if (dx * dx + dy * dy <= square) {
                            coverage[y * width + x] = true;
                        }
                    }
                }
            }
        }
    }

    private void paint(boolean[] coverage, Paint paint) {
        int width = bitmap.getWidth();
        for (int i = 0; i < coverage.length; i++) {
            if (coverage[i]) {
                int x = i % width;
                int y = i / width;
                // Pixel x,y comes from the row-major index. Color is sampled at the centre minus
                // the offset, as in drawPaint.
                put(x, y, paint.colorAt(x + .5f - dx, y + .5f - dy));
            }
        }
    }
}
