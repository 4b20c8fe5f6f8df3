package android.webkit;

/** Named by WebView.setDownloadListener, which keeps none. */
public interface DownloadListener {
}
