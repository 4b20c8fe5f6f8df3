/*
 * Holds WebView settings as plain fields whose getters return what the matching setter stored;
 * nothing here applies or checks the values. Many setters have no getter and drop their argument.
 * Defaults leave JavaScript, DOM storage, database and image blocking off, allow file and content
 * access, require a user gesture for media, use LOAD_DEFAULT caching, never allow mixed content
 * and set text zoom to 100.
 */
package android.webkit;

import android.content.Context;

/** Android-compatible WebView settings with explicit no-op controls. */
public class WebSettings {
    /**
     * These enums exist only as argument types for setters that ignore them.
     */
    public enum LayoutAlgorithm { NORMAL, SINGLE_COLUMN, NARROW_COLUMNS, TEXT_AUTOSIZING }
    public enum PluginState { ON, ON_DEMAND, OFF }
    public enum RenderPriority { NORMAL, HIGH, LOW }
    public enum ZoomDensity { FAR, MEDIUM, CLOSE }
    public enum TextSize { SMALLEST, SMALLER, NORMAL, LARGER, LARGEST }
    /**
     * setCacheMode accepts any int, so values outside these constants are stored unchanged.
     */
    public static final int LOAD_DEFAULT = -1, LOAD_NORMAL = 0, LOAD_CACHE_ELSE_NETWORK = 1,
        LOAD_NO_CACHE = 2, LOAD_CACHE_ONLY = 3;
    /**
     * Stored as given by setMixedContentMode without range checks; the default is
     * MIXED_CONTENT_NEVER_ALLOW.
     */
    public static final int MIXED_CONTENT_ALWAYS_ALLOW = 0, MIXED_CONTENT_NEVER_ALLOW = 1,
        MIXED_CONTENT_COMPATIBILITY_MODE = 2;
    /**
     * Package-private so other classes in this package can read the same fixed agent string.
     */
    static final String DEFAULT_AGENT = "Mozilla/5.0 (Linux; Android 9; TVBox Apple Host Build/PQ3A.190705.003; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/120.0.6099.230 Mobile Safari/537.36";
    /**
     * Returns the fixed agent whatever context is passed, including null.
     */
    public static String getDefaultUserAgent(Context context) { return DEFAULT_AGENT; }
    private String userAgent = DEFAULT_AGENT;
    /**
     * Fields without an initializer start false.
     */
    private boolean javaScript, domStorage, database, allowFileAccess = true, allowContentAccess = true,
        mediaGesture = true, blockImages;
    private int cacheMode = LOAD_DEFAULT, mixedContent = MIXED_CONTENT_NEVER_ALLOW;
    public String getUserAgentString() { return userAgent; }
    public void setUserAgentString(String value) {
        // Null or empty input restores the default, so getUserAgentString never returns null or
        // blank.
        userAgent = value == null || value.isEmpty() ? DEFAULT_AGENT : value;
    }
    public void setJavaScriptEnabled(boolean value) { javaScript = value; }
    public boolean getJavaScriptEnabled() { return javaScript; }
    public void setDomStorageEnabled(boolean value) { domStorage = value; }
    public boolean getDomStorageEnabled() { return domStorage; }
    public void setDatabaseEnabled(boolean value) { database = value; }
    public boolean getDatabaseEnabled() { return database; }
    public void setAllowFileAccess(boolean value) { allowFileAccess = value; }
    public boolean getAllowFileAccess() { return allowFileAccess; }
    public void setAllowContentAccess(boolean value) { allowContentAccess = value; }
    public boolean getAllowContentAccess() { return allowContentAccess; }
    /**
     * Accepted and dropped; there is no getter to read it back.
     */
    public void setAllowFileAccessFromFileURLs(boolean value) {}
    public void setAllowUniversalAccessFromFileURLs(boolean value) {}
    public void setMediaPlaybackRequiresUserGesture(boolean value) { mediaGesture = value; }
    public boolean getMediaPlaybackRequiresUserGesture() { return mediaGesture; }
    public void setCacheMode(int value) { cacheMode = value; }
    public int getCacheMode() { return cacheMode; }
    public void setMixedContentMode(int value) { mixedContent = value; }
    public int getMixedContentMode() { return mixedContent; }
    public void setBlockNetworkImage(boolean value) { blockImages = value; }
    public boolean getBlockNetworkImage() { return blockImages; }
    /**
     * Accepted and dropped, so network loads are not blocked by this call.
     */
    public void setBlockNetworkLoads(boolean value) {}
    public void setLoadsImagesAutomatically(boolean value) {}
    public void setJavaScriptCanOpenWindowsAutomatically(boolean value) {}
    public void setSupportMultipleWindows(boolean value) {}
    /**
     * App cache settings are all accepted and dropped.
     */
    public void setAppCacheEnabled(boolean value) {}
    public void setAppCachePath(String path) {}
    public void setAppCacheMaxSize(long size) {}
    public void setGeolocationEnabled(boolean value) {}
    public void setBuiltInZoomControls(boolean value) {}
    public void setDisplayZoomControls(boolean value) {}
    public void setSupportZoom(boolean value) {}
    public void setUseWideViewPort(boolean value) {}
    public void setLoadWithOverviewMode(boolean value) {}
    /**
     * Layout, plugin, render and zoom density choices are accepted and not stored.
     */
    public void setLayoutAlgorithm(LayoutAlgorithm value) {}
    public void setPluginState(PluginState value) {}
    public void setRenderPriority(RenderPriority value) {}
    public void setDefaultZoom(ZoomDensity value) {}
    /**
     * A percentage; the default 100 leaves text at its normal size.
     */
    private int textZoom = 100;
    /**
     * Any int is stored, including zero or negative values.
     */
    public void setTextZoom(int value) { textZoom = value; }
    public int getTextZoom() { return textZoom; }
    public void setTextSize(TextSize value) {}
    public void setDefaultTextEncodingName(String value) {}
    public void setSaveFormData(boolean value) {}
    public void setSavePassword(boolean value) {}
    public void setNeedInitialFocus(boolean value) {}
    public void setSafeBrowsingEnabled(boolean value) {}
    public void setOffscreenPreRaster(boolean value) {}
    /**
     * The int is accepted and not stored.
     */
    public void setForceDark(int value) {}
}
