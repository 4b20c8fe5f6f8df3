/*
 * Keeps global-layout listeners and calls each, in the order added, when dispatchOnGlobalLayout
 * runs. The constructor and dispatch are package-private, so only code in android.view creates
 * observers and fires the event.
 */
package android.view;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ViewTreeObserver {
    public interface OnGlobalLayoutListener {
        void onGlobalLayout();
    }

    // Copy-on-write so a listener may remove itself while being called.
    private final List<OnGlobalLayoutListener> layoutListeners = new CopyOnWriteArrayList<>();

    ViewTreeObserver() {
    }

    public void addOnGlobalLayoutListener(OnGlobalLayoutListener listener) {
        layoutListeners.add(listener);
    }

    public void removeOnGlobalLayoutListener(OnGlobalLayoutListener listener) {
        layoutListeners.remove(listener);
    }

    void dispatchOnGlobalLayout() {
        // Iterates a snapshot of the list, so a listener added during dispatch is first called on
        // the next dispatch.
        for (OnGlobalLayoutListener listener : layoutListeners) listener.onGlobalLayout();
    }
}
