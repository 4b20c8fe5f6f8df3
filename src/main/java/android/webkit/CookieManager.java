/*
 * Keeps cookies in memory in one shared instance, keyed by domain and then by cookie name.
 * setCookie takes the host from the URL, picks the storage domain (the host, or a matching Domain
 * attribute) and stores or removes the whole name=value pair. getCookie walks from the host up
 * through each parent suffix and joins the pairs it finds, with the nearest domain winning for
 * each name. Several methods ignore their arguments or return fixed values.
 */
package android.webkit;

import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Memory-only WebKit cookie jar with Android host/domain matching. */
public class CookieManager {
    private static final CookieManager INSTANCE = new CookieManager();
    /**
     * Outer keys are lowercase domains. Inner maps are synchronized and insertion-ordered, so
     * getCookie returns pairs in the order they were first set.
     */
    private final Map<String, Map<String,String>> jar = new ConcurrentHashMap<>();
    private volatile boolean accept = true;
    protected CookieManager() {}
    public static CookieManager getInstance() { return INSTANCE; }
    public static boolean allowFileSchemeCookies() { return false; }
    public static void setAcceptFileSchemeCookies(boolean accept) {}
    public void setAcceptCookie(boolean value) { accept = value; }
    public boolean acceptCookie() { return accept; }
    public void setAcceptThirdPartyCookies(WebView view, boolean accept) {}
    public boolean acceptThirdPartyCookies(WebView view) { return true; }
    private static String host(String url) {
        if (url == null) return null;
        try {
            // Prefixing a scheme makes URI read a bare "example.com/a" as host plus path; a URL
            // that still has no host yields null.
            String value = url.contains("://") ? url : "http://" + url;
            String host = URI.create(value).getHost();
            // Lowercased so keys compare equal to Domain attributes, which are lowercased below.
            return host == null ? null : host.toLowerCase(Locale.ROOT);
        } catch (IllegalArgumentException ignored) { return null; }
    }
    /**
     * The cookie is stored under its host, or under a Domain attribute only when that domain
     * equals the host or is one of its parent suffixes with at least two labels.
     */
    public void setCookie(String url, String value) {
        String host = host(url);
        if (host == null || value == null) return;
        String domain = host;
        String[] parts = value.split(";");
        // Only parts after the first ';' are attributes; when several Domain attributes are
        // accepted, the last one wins.
        for (int i = 1; i < parts.length; i++) {
            String attr = parts[i].trim();
            if (!attr.regionMatches(true, 0, "domain=", 0, 7)) continue;
            String d = attr.substring(7).trim().toLowerCase(Locale.ROOT);
            if (d.startsWith(".")) d = d.substring(1);
            // Host a.b.example.com accepts Domain=.example.com as example.com, but rejects "com"
            // because it has no inner dot.
            if (!d.isEmpty() && (host.equals(d) || d.indexOf('.') > 0 && host.endsWith("." + d))) domain = d;
        }
        String pair = parts[0].trim();
        int eq = pair.indexOf('=');
        // A part with no '=' is taken whole as the name.
        String name = eq < 0 ? pair : pair.substring(0, eq).trim();
        if (name.isEmpty()) return;
        boolean expired = false;
        for (int i = 1; i < parts.length; i++) {
            String attr = parts[i].trim().toLowerCase(Locale.ROOT);
            // A zero or negative Max-Age deletes any cookie of that name under the chosen domain
            // instead of storing it.
            if (attr.equals("max-age=0") || attr.startsWith("max-age=-")) expired = true;
        }
        Map<String,String> cookies = jar.computeIfAbsent(domain, ignored ->
            Collections.synchronizedMap(new LinkedHashMap<>()));
        // The trimmed pair is stored whole so getCookie can join values directly; replacing a name
        // keeps its original position.
        if (expired) cookies.remove(name); else cookies.put(name, pair);
    }
    public void setCookie(String url, String value, ValueCallback<Boolean> callback) {
        setCookie(url, value);
        if (callback != null) callback.onReceiveValue(true);
    }
    public String getCookie(String url) {
        String host = host(url);
        if (host == null) return null;
        Map<String,String> found = new LinkedHashMap<>();
        // Host a.b.c visits a.b.c, then b.c, then c, and stops.
        for (String domain = host; domain != null; domain = domain.indexOf('.') < 0 ? null :
                domain.substring(domain.indexOf('.') + 1)) {
            Map<String,String> cookies = jar.get(domain);
            // Iterating a synchronized map needs its lock held by hand.
            if (cookies != null) synchronized (cookies) {
                // The first domain visited, the most specific, keeps its value for a repeated
                // name.
                for (Map.Entry<String,String> e : cookies.entrySet()) found.putIfAbsent(e.getKey(), e.getValue());
            }
        }
        // Returns null rather than an empty string when nothing matches.
        return found.isEmpty() ? null : String.join("; ", found.values());
    }
    public boolean hasCookies() { return jar.values().stream().anyMatch(m -> !m.isEmpty()); }
    public void removeAllCookie() { jar.clear(); }
    public void removeAllCookies(ValueCallback<Boolean> callback) {
        // Reports whether anything was stored before clearing.
        boolean had = hasCookies(); jar.clear(); if (callback != null) callback.onReceiveValue(had);
    }
    public void removeSessionCookie() {}
    public void removeSessionCookies(ValueCallback<Boolean> callback) { if (callback != null) callback.onReceiveValue(false); }
    public void removeExpiredCookie() {}
    public void flush() {}
}
