/*
 * Blends two packed 32-bit colors channel by channel: each of the four 8-bit bytes is interpolated
 * linearly by the fraction, rounded and shifted back into its place.
 */
package android.animation;

public class ArgbEvaluator implements TypeEvaluator<Object> {
    private static final ArgbEvaluator INSTANCE = new ArgbEvaluator();
    public static ArgbEvaluator getInstance() { return INSTANCE; }
    @Override public Object evaluate(float fraction, Object start, Object end) {
        int a = (Integer) start, b = (Integer) end, out = 0;
        for (int shift = 0; shift <= 24; shift += 8) {
            int from = (a >>> shift) & 0xff, to = (b >>> shift) & 0xff;
            out |= Math.round(from + (to - from) * fraction) << shift;
        }
        return out;
    }
}
