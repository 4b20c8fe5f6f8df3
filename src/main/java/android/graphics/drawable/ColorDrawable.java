/*
 * A drawable of one fixed color: draw fills the canvas with it, and tvboxColor reports it for any
 * state set.
 */
package android.graphics.drawable;

import android.graphics.Canvas;

/** One color, in every state. */
public class ColorDrawable extends Drawable {
    private final int color;

    public ColorDrawable(int color) {
        this.color = color;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawColor(color);
    }

    @Override
    public Integer tvboxColor(int[] stateSet) {
        return color;
    }
}
