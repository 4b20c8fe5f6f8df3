/*
 * Declares how back-invoked callbacks are registered by integer priority and removed, and names
 * three priority levels.
 */
package android.window;

public interface OnBackInvokedDispatcher {
    void registerOnBackInvokedCallback(int priority, OnBackInvokedCallback onBackInvokedCallback);

    void unregisterOnBackInvokedCallback(OnBackInvokedCallback onBackInvokedCallback);

    int PRIORITY_SYSTEM_NAVIGATION_OBSERVER = -2;
    int PRIORITY_DEFAULT = 0;
    int PRIORITY_OVERLAY = 1000000;
}
