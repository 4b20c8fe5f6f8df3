/*
 * Frame container that records fillViewport, turns smooth scroll calls into immediate scrollTo and
 * scrollBy, and describes itself as a vertical scroll area.
 */
package android.widget;

import android.content.Context;
import android.util.AttributeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class ScrollView extends FrameLayout {

    private boolean fillViewport;

    public ScrollView(Context context) { super(context); }
    public ScrollView(Context context, AttributeSet attrs) { super(context); }
    public ScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context);
    }

    public void setFillViewport(boolean fillViewport) { this.fillViewport = fillViewport; }
    public boolean isFillViewport() { return fillViewport; }

    public void setSmoothScrollingEnabled(boolean smoothScrollingEnabled) { }

    /**
     * The offset is applied at once, with no animation.
     */
    public final void smoothScrollTo(int x, int y) { scrollTo(x, y); }
    public final void smoothScrollBy(int dx, int dy) { scrollBy(dx, dy); }

    /**
     * These three report success without moving the content.
     */
    public boolean fullScroll(int direction) { return true; }
    public boolean pageScroll(int direction) { return true; }
    public boolean arrowScroll(int direction) { return true; }

    @Override protected String tvboxAxis() { return "v"; }

    @Override
    protected void tvboxDescribe(JSONObject out) throws JSONException {
        super.tvboxDescribe(out);
        out.put("type", "scroll");
    }
}
