package android.content.res;

import android.util.DisplayMetrics;

import tvbox.runtime.PluginWindows;

/** The process's one set of resources: the stock strings and a 1920x1080 TV screen at density 2. */
public class Resources {
    /**
     * The only instance. getSystem always hands out this object, so changing its metrics changes
     * them everywhere.
     */
    private static final Resources SYSTEM = new Resources();
    private final DisplayMetrics metrics = new DisplayMetrics();

    private Resources() {
        // Both densities are 2: 10 dp and 10 sp are each 20 px.
        metrics.density = 2f;
        metrics.scaledDensity = 2f;
    }

    public static Resources getSystem() {
        return SYSTEM;
    }

    /** Stock strings such as android.R.string.ok; "" for any other id. */
    public String getString(int id) {
        return PluginWindows.systemString(id);
    }

    public DisplayMetrics getDisplayMetrics() {
        return metrics;
    }
}
