/*
 * Reports one Wi-Fi connection that is always active and never metered; each query returns the
 * same shared NetworkInfo or nothing.
 */
package android.net;

public class ConnectivityManager {
    public static final int TYPE_MOBILE = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_NONE = -1;
    public static final int TYPE_ETHERNET = 9;
    public static final String CONNECTIVITY_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

    /**
     * Every lookup returns this single instance, so callers see the same object each time.
     */
    private static final NetworkInfo WIFI = new NetworkInfo(TYPE_WIFI);

    public NetworkInfo getActiveNetworkInfo() {
        return WIFI;
    }

    public NetworkInfo getNetworkInfo(int networkType) {
        // Any type other than Wi-Fi, including mobile and Ethernet, yields null.
        return networkType == TYPE_WIFI ? WIFI : null;
    }

    public NetworkInfo[] getAllNetworkInfo() {
        return new NetworkInfo[]{WIFI};
    }

    public boolean isActiveNetworkMetered() {
        return false;
    }

    public static boolean isNetworkTypeValid(int networkType) {
        // Accepts 0 through 17 inclusive, so TYPE_NONE (-1) fails the lower bound.
        return networkType >= TYPE_MOBILE && networkType <= 17;
    }

    public int getRestrictBackgroundStatus() {
        return 1;
    }
}
