/*
 * A one-method callback that a window runs when a back press is handed to it.
 */
package android.window;

public interface OnBackInvokedCallback {
    void onBackInvoked();
}
