package android.webkit;

/** Named by WebView's chrome client setter; pages open in the host, so nothing calls it. */
public class WebChromeClient {
}
