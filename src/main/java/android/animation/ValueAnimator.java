/*
 * Moves a value from its first keyframe to its final state without per-frame ticking. start jumps
 * straight to the end fraction, or to 0 for infinite repeats and odd reversed repeat counts,
 * notifies listeners, and schedules finish on the main-thread handler. Keyframes sit in one of
 * three arrays, and each value setter clears the other two. getAnimatedValue maps the stored
 * fraction through the optional interpolator into one segment of that array. apply stores the
 * fraction and fans it out to update listeners, and subclasses override it to act on each frame.
 */
package android.animation;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class ValueAnimator extends Animator {
    /**
     * Built when the class loads, so the main looper must already exist; every scheduled end
     * callback runs on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public interface AnimatorUpdateListener { void onAnimationUpdate(ValueAnimator animation); }
    public static final int INFINITE = -1;
    public static final int RESTART = 1;
    public static final int REVERSE = 2;

    private long duration = 300, startDelay;
    private int repeatCount, repeatMode = RESTART;
    private TimeInterpolator interpolator;
    private ArrayList<AnimatorUpdateListener> updates;
    float[] floats;
    int[] ints;
    Object[] objects;
    private TypeEvaluator<?> evaluator;
    /**
     * argb is set only by ofArgb and makes int keyframes blend as colors, ahead of any evaluator.
     */
    private boolean argb, running, started;
    private float fraction;
    /**
     * Kept so finish can remove the scheduled end callback from the handler.
     */
    private Runnable pendingEnd;

    public static ValueAnimator ofFloat(float... values) { ValueAnimator a = new ValueAnimator(); a.setFloatValues(values); return a; }
    public static ValueAnimator ofInt(int... values) { ValueAnimator a = new ValueAnimator(); a.setIntValues(values); return a; }
    public static ValueAnimator ofArgb(int... values) { ValueAnimator a = ofInt(values); a.argb = true; return a; }
    @SuppressWarnings("unchecked")
    public static ValueAnimator ofObject(TypeEvaluator evaluator, Object... values) {
        ValueAnimator a = new ValueAnimator(); a.setObjectValues(values); a.evaluator = evaluator; return a;
    }

    public void setFloatValues(float... values) { floats = values; ints = null; objects = null; }
    public void setIntValues(int... values) { ints = values; floats = null; objects = null; }
    public void setObjectValues(Object... values) { objects = values; floats = null; ints = null; }
    public void setEvaluator(TypeEvaluator evaluator) { this.evaluator = evaluator; }

    @Override public ValueAnimator setDuration(long duration) {
        if (duration < 0) throw new IllegalArgumentException("Animators cannot have negative duration: " + duration);
        this.duration = duration;
        return this;
    }
    @Override public long getDuration() { return duration; }
    @Override public long getStartDelay() { return startDelay; }
    @Override public void setStartDelay(long delay) { this.startDelay = Math.max(0, delay); }
    @Override public void setInterpolator(TimeInterpolator interpolator) { this.interpolator = interpolator; }
    @Override public TimeInterpolator getInterpolator() { return interpolator; }
    public void setRepeatCount(int count) { this.repeatCount = count; }
    public int getRepeatCount() { return repeatCount; }
    public void setRepeatMode(int mode) { this.repeatMode = mode; }
    public int getRepeatMode() { return repeatMode; }
    public static long getFrameDelay() { return 10L; }
    @SuppressWarnings("unused") public static void setFrameDelay(long frameDelay) {}
    @SuppressWarnings("unused") public static boolean areAnimatorsEnabled() { return true; }

    public void addUpdateListener(AnimatorUpdateListener listener) {
        if (updates == null) updates = new ArrayList<>();
        updates.add(listener);
    }
    public void removeUpdateListener(AnimatorUpdateListener listener) { if (updates != null) updates.remove(listener); }
    public void removeAllUpdateListeners() { updates = null; }
    public float getAnimatedFraction() { return fraction; }
    /**
     * Derived from the fraction, not a clock: a fraction of 0.5 with the default 300 ms duration
     * reports 150.
     */
    public long getCurrentPlayTime() { return (long) (fraction * duration); }
    /**
     * For example, 150 ms of 300 gives 0.5; a zero duration jumps straight to 1, and negative
     * times are clamped to 0 by setCurrentFraction.
     */
    public void setCurrentPlayTime(long time) { setCurrentFraction(duration <= 0 ? 1 : Math.min(1f, time / (float) duration)); }
    public void setCurrentFraction(float value) { apply(Math.max(0, Math.min(1, value))); }

    public Object getAnimatedValue() {
        // The interpolator is applied on every read, so the stored fraction always stays the raw
        // one.
        float value = interpolator == null ? fraction : interpolator.getInterpolation(fraction);
        if (floats != null && floats.length > 0) return floats.length == 1 ? floats[0] : between(floats, value);
        if (ints != null && ints.length > 0) {
            if (ints.length == 1) return ints[0];
            // For keyframes {0, 100, 200} at 0.75, position is 1.5, index 1 and local 0.5, which
            // gives 150. At 1.0 the index is clamped to 1 with local 1, so index + 1 stays in
            // range.
            float position = value * (ints.length - 1);
            int index = Math.min(ints.length - 2, (int) position);
            float local = position - index;
            if (argb) return mixColor(ints[index], ints[index + 1], local);
            if (evaluator != null) return ((TypeEvaluator<Object>) evaluator).evaluate(local, ints[index], ints[index + 1]);
            return Math.round(ints[index] + (ints[index + 1] - ints[index]) * local);
        }
        if (objects != null && objects.length > 0) {
            // Without an evaluator, objects do not blend: the first one is held until the value
            // reaches 1, and then the last.
            if (objects.length == 1 || evaluator == null) return value >= 1 ? objects[objects.length - 1] : objects[0];
            float position = value * (objects.length - 1);
            int index = Math.min(objects.length - 2, (int) position);
            return ((TypeEvaluator<Object>) evaluator).evaluate(position - index, objects[index], objects[index + 1]);
        }
        return null;
    }

    /**
     * Uses the same segment arithmetic as the int branch, so a fraction of 1 lands exactly on the
     * last keyframe.
     */
    private static float between(float[] values, float fraction) {
        float position = fraction * (values.length - 1);
        int index = Math.min(values.length - 2, (int) position);
        return values[index] + (values[index + 1] - values[index]) * (position - index);
    }

    /**
     * Does the same per-byte blend as ArgbEvaluator, but on primitives without boxing.
     */
    private static int mixColor(int a, int b, float fraction) {
        int out = 0;
        for (int shift = 0; shift <= 24; shift += 8) {
            int from = (a >>> shift) & 0xff, to = (b >>> shift) & 0xff;
            out |= Math.round(from + (to - from) * fraction) << shift;
        }
        return out;
    }

    void apply(float fraction) {
        this.fraction = fraction;
        if (updates == null) return;
        // Iterating a copy lets a listener add or remove listeners during its own callback.
        for (AnimatorUpdateListener listener : new ArrayList<>(updates)) listener.onAnimationUpdate(this);
    }

    @Override public void start() {
        // A second start while running does nothing, so start listeners fire once per run.
        if (running) return;
        running = true;
        started = true;
        if (listeners != null) for (AnimatorListener listener : new ArrayList<>(listeners)) listener.onAnimationStart(this, false);
        boolean infinite = repeatCount == INFINITE;
        // With REVERSE, a repeat count of 1 ends at 0 and a count of 2 ends at 1. Infinite
        // animations stay at 0 and are never scheduled to finish, so only cancel or end stops
        // them.
        apply(infinite || (repeatMode == REVERSE && (repeatCount % 2) == 1) ? 0f : 1f);
        if (infinite) return;
        pendingEnd = this::finish;
        // The wait is capped at one second: a delay of 0 with 300 ms and 5 repeats gives 1800,
        // which becomes 1000.
        MAIN.postDelayed(pendingEnd, Math.min(1000, startDelay + duration * (repeatCount + 1L)));
    }

    private void finish() {
        // The running check keeps end listeners from firing twice when cancel, end and the
        // scheduled callback race.
        if (!running) return;
        running = false;
        started = false;
        if (pendingEnd != null) {
            MAIN.removeCallbacks(pendingEnd);
            pendingEnd = null;
        }
        if (listeners != null) for (AnimatorListener listener : new ArrayList<>(listeners)) listener.onAnimationEnd(this, false);
    }

    /**
     * Listeners get onAnimationCancel first and then onAnimationEnd from finish.
     */
    @Override public void cancel() {
        if (!running) return;
        if (listeners != null) for (AnimatorListener listener : new ArrayList<>(listeners)) listener.onAnimationCancel(this);
        finish();
    }

    @Override public void end() {
        // An idle animator is started first so start listeners still fire. For infinite repeats it
        // is then marked stopped without calling finish, so no end callback is sent.
        if (!running) {
            start();
            if (repeatCount == INFINITE) {
                running = false;
                return;
            }
        }
        // Like start, an odd repeat count in REVERSE mode ends back at the start value.
        apply(repeatMode == REVERSE && (repeatCount % 2) == 1 ? 0f : 1f);
        finish();
    }

    /**
     * Only resets the fraction to 0; the running state and any scheduled finish are left
     * unchanged.
     */
    public void reverse() { apply(0); }
    @Override public boolean isRunning() { return running; }
    @Override public boolean isStarted() { return started; }

    @Override public ValueAnimator clone() {
        ValueAnimator clone = (ValueAnimator) super.clone();
        // The clone gets its own copy of the update list, so adding or removing listeners on one
        // animator does not change the other.
        if (updates != null) clone.updates = new ArrayList<>(updates);
        // The clone comes back idle with nothing scheduled, so it can be started on its own.
        clone.running = false;
        clone.started = false;
        clone.pendingEnd = null;
        return clone;
    }
}
