/*
 * Holds one process-wide ActivityThread whose Application is read from Init.application.
 * hostActivity builds a single Activity around that Application on first request, records it in
 * mActivities and returns the same instance afterwards.
 */
package android.app;

import android.util.ArrayMap;

import com.github.ralmelia.spider.Init;

public final class ActivityThread {
    private static final ActivityThread CURRENT = new ActivityThread();
    /**
     * Starts as CURRENT and is never reassigned in this class.
     */
    private static ActivityThread sCurrentActivityThread = CURRENT;
    final ArrayMap<Object, ActivityClientRecord> mActivities = new ArrayMap<>();
    private Activity activity;

    public static ActivityThread currentActivityThread() {
        return sCurrentActivityThread;
    }

    public static Application currentApplication() {
        return Init.application;
    }

    public Application getApplication() {
        return currentApplication();
    }

    public synchronized Activity hostActivity() {
        if (activity == null) {
            Application application = currentApplication();
            // Nothing is cached on this path, so a later call made once the Application exists
            // still builds the Activity.
            if (application == null) return null;
            activity = new Activity(application);
            // A new Object serves only as a unique key for this record.
            mActivities.put(new Object(), new ActivityClientRecord(activity));
        }
        return activity;
    }

    static final class ActivityClientRecord {
        Activity activity;
        boolean paused;
        boolean stopped;

        ActivityClientRecord(Activity activity) {
            this.activity = activity;
        }
    }
}
