/*
 * Supplies an Activity that wraps a given Context, where most window, focus and lifecycle queries
 * return fixed answers. Starting another activity hands the Intent to PluginWindows.open. The
 * Window is built on first use, the Application comes from ActivityThread, and runOnUiThread
 * chooses between running at once and posting to the main looper.
 */
package android.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import tvbox.runtime.PluginWindows;

public class Activity extends ContextWrapper {
    private Window window;

    public Activity(Context context) {
        super(context);
    }

    public Window getWindow() {
        // Built on the first call and then reused, so every caller shares one Window; the check is
        // not synchronized.
        if (window == null) window = new Window(this);
        return window;
    }

    public WindowManager getWindowManager() {
        return WindowManager.DEFAULT;
    }

    public View findViewById(int id) {
        return null;
    }

    public View getCurrentFocus() {
        return null;
    }

    public Application getApplication() {
        return ActivityThread.currentApplication();
    }

    public void setContentView(View view) {
    }

    public void setContentView(int layoutResID) {
    }

    @Override
    public void startActivity(Intent intent) {
        // All three start variants end here, so the options bundle and the request code are
        // dropped before PluginWindows.open sees the Intent.
        PluginWindows.open(intent);
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        startActivity(intent);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        startActivity(intent);
    }

    public void finish() {
    }

    public boolean isFinishing() {
        return false;
    }

    public boolean isDestroyed() {
        return false;
    }

    public ComponentName getComponentName() {
        // Built from the package name alone, e.g. package "a.b" gives class
        // "a.b.ui.activity.HomeActivity".
        return new ComponentName(getPackageName(), getPackageName() + ".ui.activity.HomeActivity");
    }

    public Intent getIntent() {
        // Each call returns a fresh empty Intent, so extras put on one result are not seen by a
        // later call.
        return new Intent();
    }

    public void requestPermissions(String[] permissions, int requestCode) {
    }

    public void setRequestedOrientation(int orientation) {
    }

    public int getRequestedOrientation() {
        // setRequestedOrientation stores nothing, so this is -1 whatever was requested.
        return -1;
    }

    public boolean hasWindowFocus() {
        return true;
    }

    public void overridePendingTransition(int enterAnim, int exitAnim) {
    }

    public void runOnUiThread(Runnable runnable) {
        // On the main thread the runnable finishes before this returns; from any other thread it
        // is queued on a new Handler and runs later.
        if (Looper.getMainLooper().isCurrentThread()) {
            runnable.run();
            return;
        }
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public boolean shouldShowRequestPermissionRationale(String permission) {
        return false;
    }
}
