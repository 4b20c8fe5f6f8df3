/*
 * Lays children along one axis, holding orientation, gravity and weight sum as plain state.
 * Measuring is handed to ViewGroup unchanged. The orientation chooses the default child layout
 * params and the axis letter returned by tvboxAxis, and tvboxDescribe adds the gravity to what the
 * parent class writes. The nested LayoutParams carry a per-child weight and gravity, copied when
 * built from another LinearLayout.LayoutParams.
 */
package android.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;

import org.json.JSONException;
import org.json.JSONObject;

public class LinearLayout extends ViewGroup {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    public static final int SHOW_DIVIDER_NONE = 0;
    public static final int SHOW_DIVIDER_MIDDLE = 2;

    private int orientation = HORIZONTAL;
    private int gravity = Gravity.START | Gravity.TOP;
    /**
     * A weight sum of -1 is the starting value; it is only stored and returned here.
     */
    private float weightSum = -1f;

    public LinearLayout(Context context) {
        super(context);
    }

    /**
     * The attribute set and style arguments are not read, so every constructor leaves the same
     * defaults as the one-argument form.
     */
    public LinearLayout(Context context, AttributeSet attrs) {
        super(context);
    }

    public LinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context);
    }

    public LinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context);
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getGravity() {
        return gravity;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    /**
     * Replaces only the bits under RELATIVE_HORIZONTAL_GRAVITY_MASK and keeps the vertical ones:
     * starting from START|TOP, setHorizontalGravity(CENTER_HORIZONTAL) yields
     * CENTER_HORIZONTAL|TOP. Vertical bits in the argument are dropped.
     */
    public void setHorizontalGravity(int gravity) {
        this.gravity = (this.gravity & ~Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK)
            | (gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);
    }

    /**
     * Same merge on the vertical bits: from START|TOP, setVerticalGravity(BOTTOM) yields
     * START|BOTTOM.
     */
    public void setVerticalGravity(int gravity) {
        this.gravity = (this.gravity & ~Gravity.VERTICAL_GRAVITY_MASK)
            | (gravity & Gravity.VERTICAL_GRAVITY_MASK);
    }

    public float getWeightSum() {
        return weightSum;
    }

    public void setWeightSum(float weightSum) {
        this.weightSum = weightSum;
    }

    /**
     * This and the next three setters accept their value without storing it, so they change
     * neither the layout state nor the description.
     */
    public void setShowDividers(int showDividers) {
    }

    public void setDividerDrawable(Drawable divider) {
    }

    public void setDividerPadding(int dividerPadding) {
    }

    public void setBaselineAligned(boolean baselineAligned) {
    }

    @Override
    protected void onMeasure(int w, int h) {
        super.onMeasure(w, h);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Only VERTICAL gives match-parent width with wrap-content height; HORIZONTAL and any
        // other orientation value give wrap-content in both directions.
        return orientation == VERTICAL
            ? new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        // The attributes are not parsed; the result is the default params for the current
        // orientation.
        return generateDefaultLayoutParams();
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override protected String tvboxAxis() { return orientation == VERTICAL ? "v" : "h"; }

    @Override
    protected void tvboxDescribe(JSONObject out) throws JSONException {
        super.tvboxDescribe(out);
        out.put("gravity", gravity);
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public int gravity = -1;

        public float weight;

        public LayoutParams(int w, int h) {
            super(w, h);
        }

        public LayoutParams(int w, int h, float weight) {
            super(w, h);
            this.weight = weight;
        }

        /**
         * Weight and gravity are copied only from another LinearLayout.LayoutParams; from any
         * other source they stay 0 and -1.
         */
        public LayoutParams(ViewGroup.LayoutParams p) {
            super(p);
            if (p instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) p;
                weight = lp.weight;
                gravity = lp.gravity;
            }
        }

        public LayoutParams(ViewGroup.MarginLayoutParams source) {
            this((ViewGroup.LayoutParams) source);
        }

        /**
         * The cast picks the ViewGroup.LayoutParams overload; without it this call would resolve
         * to this same constructor.
         */
        public LayoutParams(LinearLayout.LayoutParams source) {
            this((ViewGroup.LayoutParams) source);
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }
    }
}
