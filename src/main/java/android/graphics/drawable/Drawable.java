/*
 * Base for the drawables in this package: it holds bounds, a state set and alpha, and accepts the
 * usual filter, tint, callback and visibility calls without acting on them. Subclasses implement
 * draw and may override tvboxColor to report the color they would show. getConstantState builds
 * copies through clone.
 */
package android.graphics.drawable;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;

/**
 * A minimal subset of {@code android.graphics.drawable.Drawable}.
 */
public abstract class Drawable implements Cloneable {
    /** Callback for invalidation and scheduling requests. */
    public interface Callback {
        void invalidateDrawable(Drawable who);

        void scheduleDrawable(Drawable who, Runnable what, long when);

        void unscheduleDrawable(Drawable who, Runnable what);
    }

    /** Drawable factory. */
    public static abstract class ConstantState {
        public abstract Drawable newDrawable();

        public Drawable newDrawable(Resources res) {
            return newDrawable();
        }

        public int getChangingConfigurations() {
            return 0;
        }
    }

    /**
     * Kept private: setBounds copies values in and getBounds hands out a new Rect, so callers
     * never hold this instance.
     */
    private Rect bounds = new Rect();
    /**
     * setState stores a clone of its input, and getState returns that stored array itself.
     */
    private int[] state = new int[0];
    private int alpha = 255;

    /** Draws the drawable into the given canvas. */
    public abstract void draw(Canvas canvas);

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public int getAlpha() {
        return alpha;
    }

    public void setColorFilter(ColorFilter colorFilter) {
    }

    public void setColorFilter(int color, PorterDuff.Mode mode) {
    }

    public void clearColorFilter() {
    }

    public void setTint(int tintColor) {
    }

    public void setTintList(ColorStateList tint) {
    }

    public int getOpacity() {
        return -3;
    }

    public void setBounds(int left, int top, int right, int bottom) {
        bounds.set(left, top, right, bottom);
    }

    public void setBounds(Rect bounds) {
        this.bounds.set(bounds);
    }

    public final Rect getBounds() {
        return new Rect(bounds);
    }

    public int getIntrinsicWidth() {
        return -1;
    }

    public int getIntrinsicHeight() {
        return -1;
    }

    public int getMinimumWidth() {
        // An intrinsic size of -1 becomes a minimum of 0.
        return Math.max(0, getIntrinsicWidth());
    }

    public int getMinimumHeight() {
        return Math.max(0, getIntrinsicHeight());
    }

    public Drawable mutate() {
        return this;
    }

    public boolean setState(int[] stateSet) {
        // A null state set becomes the empty array, and the call always returns true.
        state = stateSet == null ? new int[0] : stateSet.clone();
        return true;
    }

    public int[] getState() {
        return state;
    }

    public boolean isStateful() {
        return false;
    }

    public Drawable getCurrent() {
        return this;
    }

    public boolean setVisible(boolean visible, boolean restart) {
        return true;
    }

    public void invalidateSelf() {
    }

    public void setCallback(Callback callback) {
    }

    public ConstantState getConstantState() {
        // Each call builds a new factory. newDrawable gives a field-by-field clone with its own
        // bounds, or this same instance if cloning is refused.
        return new ConstantState() {
            @Override
            public Drawable newDrawable() {
                try {
                    Drawable copy = (Drawable) Drawable.this.clone();
                    // Fields other than bounds, such as the state array, are shared by reference
                    // with the copy until setState replaces them.
                    copy.bounds = new Rect(bounds);
                    return copy;
                } catch (CloneNotSupportedException ignored) {
                    return Drawable.this;
                }
            }
        };
    }

    /** Returns the effective 32-bit ARGB color for the requested state. */
    public Integer tvboxColor(int[] stateSet) {
        // Null means no color; the layer and state-list subclasses combine the results of their
        // children.
        return null;
    }
}
