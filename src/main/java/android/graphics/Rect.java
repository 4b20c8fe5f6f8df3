/*
 * An integer rectangle with public, mutable edges; width and height are computed from the edges on
 * each call.
 */
package android.graphics;

public final class Rect {
    public int left;
    public int top;
    public int right;
    public int bottom;

    /**
     * Every edge starts at 0, so a new Rect is empty.
     */
    public Rect() {
    }

    public Rect(int left, int top, int right, int bottom) {
        set(left, top, right, bottom);
    }

    /**
     * Copies the four ints, so later changes to r do not reach this one.
     */
    public Rect(Rect r) {
        set(r);
    }

    public void set(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public void set(Rect src) {
        set(src.left, src.top, src.right, src.bottom);
    }

    public boolean isEmpty() {
        // Zero or negative extent counts as empty; for example (0, 0, 0, 5) is empty.
        return left >= right || top >= bottom;
    }

    public int width() {
        return right - left;
    }

    public int height() {
        return bottom - top;
    }
}
