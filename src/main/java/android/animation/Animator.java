/*
 * Subclasses supply timing, interpolation and run state, while this base keeps the listeners and
 * cloning. The listener list is created on the first add, and a clone gets its own copy of it.
 */
package android.animation;

import java.util.ArrayList;

/** Base of the animators: timing, listeners and cloning. */
public abstract class Animator implements Cloneable {

    public interface AnimatorListener {
        void onAnimationStart(Animator animation);

        void onAnimationEnd(Animator animation);

        void onAnimationCancel(Animator animation);

        void onAnimationRepeat(Animator animation);

        /**
         * Both direction-aware callbacks drop isReverse and call the one-argument form, so an
         * implementer need only write the four abstract callbacks.
         */
        default void onAnimationStart(Animator animation, boolean isReverse) {
            onAnimationStart(animation);
        }

        default void onAnimationEnd(Animator animation, boolean isReverse) {
            onAnimationEnd(animation);
        }
    }

    /** Null until the first listener is added. */
    ArrayList<AnimatorListener> listeners;

    public void addListener(AnimatorListener listener) {
        // Created on first use; removeListener and clone both allow the list to still be null.
        if (listeners == null) listeners = new ArrayList<>();
        listeners.add(listener);
    }

    public void removeListener(AnimatorListener listener) {
        // Does nothing when no listener was ever added or this one is absent.
        if (listeners != null) listeners.remove(listener);
    }

    public abstract Animator setDuration(long duration);

    public abstract long getDuration();

    public abstract long getStartDelay();

    public abstract void setStartDelay(long startDelay);

    public abstract void setInterpolator(TimeInterpolator value);

    public abstract TimeInterpolator getInterpolator();

    public abstract void start();

    public abstract void cancel();

    public abstract void end();

    public abstract boolean isRunning();

    public abstract boolean isStarted();

    /** An animator without a target property ignores it. */
    public void setTarget(Object target) {
    }

    /** The clone has its own listener list. */
    @Override
    public Animator clone() {
        try {
            Animator clone = (Animator) super.clone();
            // super.clone is shallow, so without this copy both animators would share one list,
            // and adding to one would add to both.
            if (listeners != null) clone.listeners = new ArrayList<>(listeners);
            return clone;
        } catch (CloneNotSupportedException impossible) {
            // Animator is Cloneable, so Object.clone never refuses it.
            throw new AssertionError(impossible);
        }
    }
}
