/*
 * A view that renders nothing: it records the last requested URL and, when the view is described,
 * passes each new real page to PluginWindows.openLink. Load methods only set url; data loads use
 * their base URL or about:blank, which tvboxPage filters out. The shown field stops repeated
 * describes of the same page from opening it again. Navigation, history, progress and JavaScript
 * results are fixed values.
 */
package android.webkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tvbox.runtime.PluginWindows;

/** Android-compatible WebView that hands loaded pages to the host's link opener. */
public class WebView extends FrameLayout {
    private final WebSettings settings = new WebSettings();
    /**
     * Never null: setWebViewClient swaps null for a fresh default client.
     */
    private WebViewClient client = new WebViewClient();
    private WebChromeClient chrome;
    private String url, title;
    /**
     * Last page passed to openLink; destroy leaves it set, so loading the same URL afterwards does
     * not open it again.
     */
    private String shown;
    public static final int RENDERER_PRIORITY_IMPORTANT = 2;
    public static void setWebContentsDebuggingEnabled(boolean enabled) {}
    public static void setDataDirectorySuffix(String suffix) {}
    public static String findAddress(String address) { return null; }
    public WebView(Context context) { super(context); }
    /**
     * Attributes and style are ignored; only the context reaches FrameLayout.
     */
    public WebView(Context context, AttributeSet attributes) { super(context); }
    public WebView(Context context, AttributeSet attributes, int style) { super(context); }
    public WebSettings getSettings() { return settings; }
    public void setWebViewClient(WebViewClient value) { client = value == null ? new WebViewClient() : value; }
    public WebViewClient getWebViewClient() { return client; }
    public void setWebChromeClient(WebChromeClient value) { chrome = value; }
    public WebChromeClient getWebChromeClient() { return chrome; }
    public void loadUrl(String value) { url = value; }
    /**
     * Headers, like post data below, are ignored; only the URL is kept.
     */
    public void loadUrl(String value, Map<String,String> headers) { url = value; }
    public void postUrl(String value, byte[] data) { url = value; }
    public void loadData(String data, String mime, String encoding) { url = "about:blank"; }
    public void loadDataWithBaseURL(String base, String data, String mime, String encoding, String history) {
        // Without a base URL the page becomes about:blank and is never opened.
        url = base == null ? "about:blank" : base;
    }
    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        // The script is never run; the callback gets the string "null" later, through the view's
        // post queue.
        if (callback != null) post(() -> callback.onReceiveValue("null"));
    }
    public void addJavascriptInterface(Object object, String name) {}
    public void removeJavascriptInterface(String name) {}
    public String getUrl() { return url; }
    public String getOriginalUrl() { return url; }
    public String getTitle() { return title; }
    /**
     * Always 100, so callers waiting on progress treat the load as finished.
     */
    public int getProgress() { return 100; }
    public void reload() {}
    public void stopLoading() {}
    public boolean canGoBack() { return false; }
    public boolean canGoForward() { return false; }
    public void goBack() {}
    public void goForward() {}
    public void clearCache(boolean disk) {}
    public void clearHistory() {}
    public void clearFormData() {}
    public void clearSslPreferences() {}
    public void clearMatches() {}
    public void onPause() {} public void onResume() {} public void pauseTimers() {} public void resumeTimers() {}
    /**
     * Clearing url makes tvboxPage return null.
     */
    public void destroy() { url = null; }
    public void setInitialScale(int value) {}
    public void setDownloadListener(DownloadListener listener) {}
    public void setNetworkAvailable(boolean available) {}
    public void setRendererPriorityPolicy(int priority, boolean waivedWhenNotVisible) {}
    public void setMapTrackballToArrowKeys(boolean setMap) {}
    public float getScale() { return 1f; }
    public int getContentHeight() { return 0; }

    /** @return the loaded URL unless it is missing or an about: page, otherwise null. */
    public String tvboxPage() {
        return url != null && !url.startsWith("about:") ? url : null;
    }

    @Override protected void tvboxDescribe(JSONObject node) throws JSONException {
        // The superclass fills the node first; the link is then opened as a side effect of
        // describing.
        super.tvboxDescribe(node);
        String page = tvboxPage();
        // Two describes with the same page open it once; a different page opens again and becomes
        // the new shown value.
        if (page != null && !page.equals(shown)) {
            shown = page;
            PluginWindows.openLink(page);
        }
    }
}
