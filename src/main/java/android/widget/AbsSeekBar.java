package android.widget;

import android.content.Context;

public abstract class AbsSeekBar extends ProgressBar {

    public AbsSeekBar(Context context) {
        super(context);
    }

    /** A twentieth of the range, at least 1. */
    public int getKeyProgressIncrement() {
        // Range 0 to 100 gives 5; 0 to 10 gives round(0.5) = 1; 0 to 5 gives round(0.25) = 0,
        // raised to 1.
        return Math.max(1, Math.round((getMax() - getMin()) / 20f));
    }
}
