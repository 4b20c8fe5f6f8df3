/*
 * Records color, shape, corner, stroke, size and gradient settings. Of these, the colors, color
 * list, radii, stroke and size are read back, and several gradient setters keep nothing. The three
 * color setters replace one another, and tvboxColor resolves a single color from whichever is set,
 * falling back to the stroke. draw fills the whole canvas with that color for the current state.
 */
package android.graphics.drawable;

import android.content.res.ColorStateList;
import android.graphics.Canvas;

/** A color-bearing drawable with shape, corner and stroke settings. */
public class GradientDrawable extends Drawable {
    /**
     * Shape and gradient-type constants reuse the values 0 to 2, so they only make sense for their
     * own setter.
     */
    public static final int RECTANGLE = 0;
    public static final int OVAL = 1;
    public static final int LINE = 2;
    public static final int RING = 3;
    public static final int LINEAR_GRADIENT = 0;
    public static final int RADIAL_GRADIENT = 1;
    public static final int SWEEP_GRADIENT = 2;

    public enum Orientation {
        TOP_BOTTOM, TR_BL, RIGHT_LEFT, BR_TL, BOTTOM_TOP, BL_TR, LEFT_RIGHT, TL_BR
    }

    private Orientation orientation = Orientation.TOP_BOTTOM;
    private int[] colors;
    private ColorStateList colorList;
    private int shape;
    private float[] radii;
    private float radius;
    private int strokeWidth;
    private int strokeColor;
    /**
     * -1 means no intrinsic size, which getMinimumWidth and getMinimumHeight turn into 0.
     */
    private int width = -1;
    private int height = -1;
    private int gradientType;

    public GradientDrawable() {
    }

    public GradientDrawable(Orientation orientation, int[] colors) {
        this.orientation = orientation;
        this.colors = colors;
    }

    public void setColor(int color) {
        colors = new int[]{color};
        colorList = null;
    }

    public void setColor(ColorStateList colorStateList) {
        colorList = colorStateList;
        colors = null;
    }

    public void setColors(int[] colors) {
        this.colors = colors;
        colorList = null;
    }

    public int[] getColors() {
        return colors;
    }

    public void setShape(int shape) {
        this.shape = shape;
    }

    public int getShape() {
        return shape;
    }

    public void setCornerRadius(float radius) {
        // Clears radii so that tvboxRadius falls back to this value; setCornerRadii does not clear
        // it in turn.
        this.radius = radius;
        radii = null;
    }

    public float getCornerRadius() {
        return radius;
    }

    public void setCornerRadii(float[] radii) {
        this.radii = radii;
    }

    public void setStroke(int width, int color) {
        strokeWidth = width;
        strokeColor = color;
    }

    public void setStroke(int width, int color, float dashWidth, float dashGap) {
        setStroke(width, color);
    }

    public void setStroke(int width, ColorStateList colorStateList) {
        // Only the list's default color is kept, and a null list gives color 0.
        setStroke(width, colorStateList == null ? 0 : colorStateList.getDefaultColor());
    }

    public void setGradientType(int gradientType) {
        this.gradientType = gradientType;
    }

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
    }

    public Orientation getOrientation() {
        return orientation;
    }

    public void setGradientRadius(float gradientRadius) {
    }

    public void setGradientCenter(float centerX, float centerY) {
    }

    public void setUseLevel(boolean useLevel) {
    }

    public void setDither(boolean dither) {
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void draw(Canvas canvas) {
        Integer color = tvboxColor(getState());
        if (color != null) {
            // A null color draws nothing.
            canvas.drawColor(color);
        }
    }

    @Override
    public Drawable mutate() {
        return this;
    }

    @Override
    public Integer tvboxColor(int[] stateSet) {
        // Priority is color list, then first fill color, then stroke color. A stroke-only shape
        // reports its color with alpha cleared: width 2 and 0xFF112233 give 0x00112233, which
        // LayerDrawable treats as transparent.
        if (colorList != null) {
            return colorList.getColorForState(stateSet, colorList.getDefaultColor());
        }
        if (colors != null && colors.length > 0) {
            return colors[0];
        }
        return strokeWidth > 0 ? strokeColor & 0x00FFFFFF : null;
    }

    /** Returns the first configured corner radius. */
    public float tvboxRadius() {
        return radii != null && radii.length > 0 ? radii[0] : radius;
    }

    /** Returns the stroke color, or 0 when no stroke is set. */
    public int tvboxStrokeColor() {
        return strokeWidth > 0 ? strokeColor : 0;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // The fill color and radii arrays are cloned so that changes to the copy's arrays stay out
        // of the original; the color list is shared.
        GradientDrawable clone = (GradientDrawable) super.clone();
        if (colors != null) {
            clone.colors = colors.clone();
        }
        if (radii != null) {
            clone.radii = radii.clone();
        }
        return clone;
    }
}
