/*
 * Keeps a fixed array of child drawables. It draws them in order and reports as its color the
 * color of the last child whose alpha is not zero.
 */
package android.graphics.drawable;

import android.graphics.Canvas;

/** Draws its layers in order. */
public class LayerDrawable extends Drawable {
    private Drawable[] layers;

    public LayerDrawable(Drawable[] layers) {
        // The array is copied and null becomes no layers; getDrawable throws for an index outside
        // it.
        this.layers = layers == null ? new Drawable[0] : layers.clone();
    }

    public int getNumberOfLayers() {
        return layers.length;
    }

    public Drawable getDrawable(int index) {
        return layers[index];
    }

    public void setLayerInset(int index, int left, int top, int right, int bottom) {
    }

    public boolean setDrawableByLayerId(int id, Drawable drawable) {
        return false;
    }

    public Drawable findDrawableByLayerId(int id) {
        return null;
    }

    public void setId(int index, int id) {
    }

    @Override
    public void draw(Canvas canvas) {
        for (Drawable layer : layers) {
            if (layer != null) {
                layer.draw(canvas);
            }
        }
    }

    @Override
    public Integer tvboxColor(int[] stateSet) {
        Integer result = null;
        for (Drawable layer : layers) {
            Integer color = layer == null ? null : layer.tvboxColor(stateSet);
            // Later layers win, and fully transparent colors are skipped: layers giving 0xFF0000FF
            // and then 0x00FFFFFF report 0xFF0000FF.
            if (color != null && color >>> 24 != 0) {
                result = color;
            }
        }
        return result;
    }
}
