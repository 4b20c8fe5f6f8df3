package android.os;

/** Posts work to a looper's thread. */
public class Handler {
    private final Looper looper;

    public Handler(Looper looper) {
        this.looper = looper;
    }

    public final boolean post(Runnable r) {
        // A zero delay runs after tasks already due, in posting order.
        return postDelayed(r, 0);
    }

    public final boolean postDelayed(Runnable r, long delayMillis) {
        looper.enqueue(this, r, delayMillis);
        // Always true: the looper never refuses work.
        return true;
    }

    /** Drops the pending runs of r that this handler posted. */
    public final void removeCallbacks(Runnable r) {
        looper.remove(this, r);
    }
}
