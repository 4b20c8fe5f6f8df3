/*
 * Maps animation progress t to an ease-out curve, 1 - (1 - t)^(2·factor).
 */
package android.view.animation;

/** Android-compatible ease-out interpolator. */
public class DecelerateInterpolator implements Interpolator {
    private final float factor;
    public DecelerateInterpolator() { this(1f); }
    public DecelerateInterpolator(float factor) { this.factor = factor; }
    @Override public float getInterpolation(float input) {
        // Factor 1 avoids pow; input 0.5 gives 0.75.
        return factor == 1f ? 1f - (1f - input) * (1f - input)
            : (float) (1.0 - Math.pow(1f - input, 2f * factor));
    }
}
