/*
 * Thread-safe one-shot cancellation flag with an optional listener. The listener runs once when
 * cancellation happens, or at once if it is registered after cancellation.
 */
package android.os;

public final class CancellationSignal {
    public interface OnCancelListener {
        void onCancel();
    }

    private boolean canceled;
    private OnCancelListener listener;

    public synchronized boolean isCanceled() {
        return canceled;
    }

    public void throwIfCanceled() {
        if (isCanceled()) throw new OperationCanceledException();
    }

    public void cancel() {
        OnCancelListener callback;
        synchronized (this) {
            // Only the first cancel sets the flag and notifies; later calls return immediately.
            if (canceled) return;
            canceled = true;
            callback = listener;
        }
        // The listener runs outside the lock so it can call back into this object without
        // deadlocking.
        if (callback != null) callback.onCancel();
    }

    public void setOnCancelListener(OnCancelListener next) {
        synchronized (this) {
            // Setting the same listener again returns early and never fires it twice.
            if (listener == next) return;
            listener = next;
            if (!canceled || next == null) return;
        }
        // A listener registered on an already-canceled signal fires right away, also outside the
        // lock.
        next.onCancel();
    }
}
