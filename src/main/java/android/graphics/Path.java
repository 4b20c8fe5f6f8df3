/*
 * Stores a path as straight-line contours: every command becomes points, and curves, arcs, ovals
 * and rounded rectangles are broken into short chords. Points of the open contour collect in a
 * growable buffer, and moveTo, close and the add methods move them into a list of finished flat x,
 * y arrays. The pen position feeds the relative commands and the curve start points, and the
 * contour start is where close returns. Package code reads the geometry through contours() and the
 * fill rule through evenOdd().
 */
package android.graphics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A minimal subset of Android's Path backed by rasterizable contours. */
public class Path {
    /**
     * Declaration order matters: toggleInverseFillType flips bit 2 of the ordinal, which pairs
     * each fill type with its inverse.
     */
    public enum FillType { WINDING, EVEN_ODD, INVERSE_WINDING, INVERSE_EVEN_ODD }
    public enum Direction { CW, CCW }

    /**
     * Number of chords each quadTo or cubicTo is split into, so each curve adds this many points.
     */
    private static final int CURVE_STEPS = 16;
    private final List<float[]> done = new ArrayList<>();
    /**
     * Buffer for the open contour as x, y pairs; only the first count pairs are meaningful, and it
     * is reused after each finish.
     */
    private float[] points = new float[32];
    /**
     * Number of points, not floats, in the open contour.
     */
    private int count;
    /**
     * Current pen position, the base for the relative commands and the start of each curve.
     */
    private float x;
    private float y;
    /**
     * Start of the open contour, the point that close returns to.
     */
    private float startX;
    private float startY;
    private FillType fillType = FillType.WINDING;

    public Path() {}

    /**
     * The source's open contour arrives here as a finished one, so the next lineTo starts a new
     * contour at the copied pen position.
     */
    public Path(Path source) {
        done.addAll(source.contours());
        x = source.x;
        y = source.y;
        startX = source.startX;
        startY = source.startY;
        fillType = source.fillType;
    }

    public void reset() {
        done.clear();
        count = 0;
        startX = startY = x = y = 0;
        fillType = FillType.WINDING;
    }

    /**
     * Same as reset, except that the fill type is kept.
     */
    public void rewind() {
        done.clear();
        count = 0;
        startX = startY = x = y = 0;
    }

    public void set(Path source) {
        // Returning early matters, because reset would otherwise clear the contours before they
        // could be copied.
        if (source == this) {
            return;
        }
        reset();
        done.addAll(source.contours());
        x = source.x;
        y = source.y;
        fillType = source.fillType;
    }

    public boolean isEmpty() {
        return done.isEmpty() && count == 0;
    }

    public FillType getFillType() {
        return fillType;
    }

    public void setFillType(FillType fillType) {
        this.fillType = fillType == null ? FillType.WINDING : fillType;
    }

    public boolean isInverseFillType() {
        return fillType == FillType.INVERSE_WINDING || fillType == FillType.INVERSE_EVEN_ODD;
    }

    public void toggleInverseFillType() {
        // WINDING (0) and INVERSE_WINDING (2) swap, as do EVEN_ODD (1) and INVERSE_EVEN_ODD (3).
        fillType = FillType.values()[fillType.ordinal() ^ 2];
    }

    public void moveTo(float px, float py) {
        // Finishes any open contour, then starts a new one holding only this point, so two moveTo
        // calls in a row leave a one-point contour behind.
        finish();
        x = startX = px;
        y = startY = py;
        add(px, py);
    }

    public void rMoveTo(float dx, float dy) {
        moveTo(x + dx, y + dy);
    }

    public void lineTo(float px, float py) {
        // When no contour is open, begin seeds one at the pen, so a lineTo right after reset
        // starts from the origin.
        begin();
        add(px, py);
        x = px;
        y = py;
    }

    public void rLineTo(float dx, float dy) {
        lineTo(x + dx, y + dy);
    }

    public void quadTo(float c1x, float c1y, float px, float py) {
        begin();
        float x0 = x;
        float y0 = y;
        // i starts at 1 because the start point is already in the contour. At t = 0.5 the weights
        // on start, control and end are 0.25, 0.5 and 0.25.
        for (int i = 1; i <= CURVE_STEPS; i++) {
            float t = i / (float) CURVE_STEPS;
            float inv = 1 - t;
            float qx = inv * inv * x0 + 2 * inv * t * c1x + t * t * px;
            float qy = inv * inv * y0 + 2 * inv * t * c1y + t * t * py;
            add(qx, qy);
        }
        x = px;
        y = py;
    }

    public void rQuadTo(float dx1, float dy1, float dx2, float dy2) {
        quadTo(x + dx1, y + dy1, x + dx2, y + dy2);
    }

    public void cubicTo(float c1x, float c1y, float c2x, float c2y, float px, float py) {
        begin();
        float x0 = x;
        float y0 = y;
        // At t = 0.5 the four cubic weights are 0.125, 0.375, 0.375 and 0.125.
        for (int i = 1; i <= CURVE_STEPS; i++) {
            float t = i / (float) CURVE_STEPS;
            float inv = 1 - t;
            float cx = inv * inv * inv * x0 + 3 * inv * inv * t * c1x
                    + 3 * inv * t * t * c2x + t * t * t * px;
            float cy = inv * inv * inv * y0 + 3 * inv * inv * t * c1y
                    + 3 * inv * t * t * c2y + t * t * t * py;
            add(cx, cy);
        }
        x = px;
        y = py;
    }

    public void rCubicTo(float dx1, float dy1, float dx2, float dy2, float dx3, float dy3) {
        cubicTo(x + dx1, y + dy1, x + dx2, y + dy2, x + dx3, y + dy3);
    }

    public void close() {
        // Adding the start point turns the closing edge into an explicit segment; with nothing
        // open, only finish runs and the pen does not move.
        if (count > 0) {
            add(startX, startY);
            x = startX;
            y = startY;
        }
        finish();
    }

    public void addRect(float left, float top, float right, float bottom, Direction dir) {
        // Traces top-left, top-right, bottom-right and bottom-left, then closes, giving five
        // points.
        moveTo(left, top);
        lineTo(right, top);
        lineTo(right, bottom);
        lineTo(left, bottom);
        close();
    }

    public void addRect(RectF rect, Direction dir) {
        addRect(rect.left, rect.top, rect.right, rect.bottom, dir);
    }

    public void addOval(RectF oval, Direction dir) {
        // A full 360° sweep from angle 0 that is closed, so the contour ends where it began.
        addArcPoints(oval, 0, 360, true);
    }

    public void addOval(float left, float top, float right, float bottom, Direction dir) {
        addOval(new RectF(left, top, right, bottom), dir);
    }

    public void addCircle(float cx, float cy, float radius, Direction dir) {
        addOval(new RectF(cx - radius, cy - radius, cx + radius, cy + radius), dir);
    }

    public void addArc(RectF oval, float startAngle, float sweepAngle) {
        addArcPoints(oval, startAngle, sweepAngle, false);
    }

    public void arcTo(RectF oval, float startAngle, float sweepAngle) {
        arcTo(oval, startAngle, sweepAngle, false);
    }

    public void arcTo(RectF oval, float startAngle, float sweepAngle, boolean forceMoveTo) {
        float cx = oval.centerX();
        float cy = oval.centerY();
        float rx = oval.width() / 2;
        float ry = oval.height() / 2;
        // Angles are degrees from the positive x axis toward positive y, and the sweep is cut into
        // chords of about 6°, at least two: a 90° sweep gives 15 segments and 16 points. The first
        // point starts a new contour when forced or when none is open; otherwise a line joins it
        // to the pen.
        int segments = Math.max(2, (int) Math.ceil(Math.abs(sweepAngle) / 6));
        for (int i = 0; i <= segments; i++) {
            double a = Math.toRadians(startAngle + sweepAngle * i / segments);
            float px = cx + (float) (rx * Math.cos(a));
            float py = cy + (float) (ry * Math.sin(a));
            if (i == 0 && (forceMoveTo || count == 0)) {
                moveTo(px, py);
            } else {
                lineTo(px, py);
            }
        }
    }

    public void addRoundRect(RectF rect, float rx, float ry, Direction dir) {
        // Radii become non-negative and are capped at half the width and height, so 30 on a
        // 40-wide rectangle becomes 20.
        rx = Math.min(Math.abs(rx), Math.abs(rect.width()) / 2);
        ry = Math.min(Math.abs(ry), Math.abs(rect.height()) / 2);
        finish();
        // The four quarter arcs run top-right, bottom-right, bottom-left, top-left as the angle
        // grows; the lineTo from one corner's last point to the next corner's first point draws
        // the straight sides.
        corner(rect.right - rx, rect.top + ry, rx, ry, -90, true);
        corner(rect.right - rx, rect.bottom - ry, rx, ry, 0, false);
        corner(rect.left + rx, rect.bottom - ry, rx, ry, 90, false);
        corner(rect.left + rx, rect.top + ry, rx, ry, 180, false);
        close();
    }

    public void addRoundRect(RectF rect, float[] radii, Direction dir) {
        // Only the first two entries are read, as the x and y radius for every corner; a missing y
        // radius repeats x, and a null or empty array gives square corners.
        float rx = radii == null || radii.length == 0 ? 0 : radii[0];
        float ry = radii == null || radii.length <= 1 ? rx : radii[1];
        addRoundRect(rect, rx, ry, dir);
    }

    public void addPath(Path source) {
        // Finishing first keeps this path's open contour separate from the appended ones.
        finish();
        done.addAll(source.contours());
    }

    public void offset(float dx, float dy) {
        // Finishing first means the open contour is shifted too. Finished arrays are copied
        // first, since a copied or added path shares them with its source.
        finish();
        done.replaceAll(float[]::clone);
        for (float[] contour : done) {
            for (int i = 0; i + 1 < contour.length; i += 2) {
                contour[i] += dx;
                contour[i + 1] += dy;
            }
        }
        x += dx;
        y += dy;
        startX += dx;
        startY += dy;
    }

    public void computeBounds(RectF bounds, boolean exact) {
        float left = Float.MAX_VALUE;
        float top = Float.MAX_VALUE;
        float right = -Float.MAX_VALUE;
        float bottom = -Float.MAX_VALUE;
        // Includes the unfinished contour.
        for (float[] contour : contours()) {
            for (int i = 0; i + 1 < contour.length; i += 2) {
                left = Math.min(left, contour[i]);
                right = Math.max(right, contour[i]);
                top = Math.min(top, contour[i + 1]);
                bottom = Math.max(bottom, contour[i + 1]);
            }
        }
        // Left still above right after the scan means there were no points, which gives an
        // all-zero rectangle.
        if (left > right) {
            bounds.set(0, 0, 0, 0);
        } else {
            bounds.set(left, top, right, bottom);
        }
    }

    private void corner(float cx, float cy, float rx, float ry, float angle, boolean first) {
        // Nine points spaced 11.25° apart cover a quarter turn from angle on the ellipse around
        // (cx, cy); only the first corner starts the contour.
        for (int i = 0; i <= 8; i++) {
            double a = Math.toRadians(angle + 90.0 * i / 8);
            float px = cx + (float) (rx * Math.cos(a));
            float py = cy + (float) (ry * Math.sin(a));
            if (first && i == 0) {
                moveTo(px, py);
            } else {
                lineTo(px, py);
            }
        }
    }

    private void addArcPoints(RectF oval, float startAngle, float sweepAngle, boolean close) {
        finish();
        // The sweep is clamped to one full turn either way, and forceMoveTo makes the arc its own
        // contour; the finish in the other branch stops later commands from extending an open arc.
        arcTo(oval, startAngle, Math.max(-360f, Math.min(360f, sweepAngle)), true);
        if (close) {
            close();
        } else {
            finish();
        }
    }

    List<float[]> contours() {
        // Finished arrays go in as stored, plus a trimmed copy of the open contour, so later
        // writes to the buffer do not show in the result.
        List<float[]> all = new ArrayList<>(done);
        if (count > 0) {
            all.add(Arrays.copyOf(points, count * 2));
        }
        return all;
    }

    boolean evenOdd() {
        return fillType == FillType.EVEN_ODD || fillType == FillType.INVERSE_EVEN_ODD;
    }

    private void begin() {
        // Opens a contour at the pen and records that point as the close target; does nothing
        // while a contour is open.
        if (count == 0) {
            startX = x;
            startY = y;
            add(x, y);
        }
    }

    private void add(float px, float py) {
        // Capacity doubles when the next pair would not fit: the first 32 floats hold 16 points,
        // so a curve after a moveTo grows the buffer to 64 on its 17th point.
        if (count * 2 + 2 > points.length) {
            points = Arrays.copyOf(points, points.length * 2);
        }
        points[count * 2] = px;
        points[count * 2 + 1] = py;
        count++;
    }

    private void finish() {
        if (count > 0) {
            // Moves the open points into done as a trimmed copy and empties the buffer; an empty
            // buffer adds nothing.
            done.add(Arrays.copyOf(points, count * 2));
        }
        count = 0;
    }
}
