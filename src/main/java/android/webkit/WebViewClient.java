package android.webkit;

/** A WebView's client; pages open in the host, so WebView calls none of its hooks. */
public class WebViewClient {
}
