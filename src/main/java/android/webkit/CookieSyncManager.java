package android.webkit;

import android.content.Context;

/** Compatibility shim for Android's cookie sync manager; all operations are no-ops. */
public final class CookieSyncManager {
    /**
     * One shared instance is returned whatever Context is passed, so createInstance may be called
     * again without any effect.
     */
    private static final CookieSyncManager INSTANCE = new CookieSyncManager();
    private CookieSyncManager() {}
    public static CookieSyncManager createInstance(Context context) { return INSTANCE; }
    public static CookieSyncManager getInstance() { return INSTANCE; }
    public void sync() {}
    public void resetSync() {}
    public void startSync() {}
    public void stopSync() {}
}
