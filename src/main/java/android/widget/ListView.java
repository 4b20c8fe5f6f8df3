/*
 * Keeps header and footer views in two lists and reports their counts, while the divider, focus
 * and scrolling methods store nothing and return fixed values of null, 0 or false.
 */
package android.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ListView extends AbsListView {

    /**
     * Both lists keep insertion order and accept the same view twice, each add counting once in
     * the size.
     */
    private final List<View> headers = new ArrayList<>();
    private final List<View> footers = new ArrayList<>();

    public ListView(Context context) { super(context); }
    public ListView(Context context, AttributeSet attrs) { super(context); }
    public ListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context);
    }

    public void setDivider(Drawable divider) { }
    public Drawable getDivider() { return null; }
    public void setDividerHeight(int height) { }
    public int getDividerHeight() { return 0; }
    public void setItemsCanFocus(boolean itemsCanFocus) { }
    public boolean getItemsCanFocus() { return false; }
    public void setHeaderDividersEnabled(boolean headerDividersEnabled) { }
    public void setFooterDividersEnabled(boolean footerDividersEnabled) { }

    public void addHeaderView(View v) { headers.add(v); }
    /**
     * The data and isSelectable arguments are dropped, so this behaves like the one-argument form.
     */
    public void addHeaderView(View v, Object data, boolean isSelectable) {
        headers.add(v);
    }
    public void addFooterView(View v) { footers.add(v); }
    public void addFooterView(View v, Object data, boolean isSelectable) {
        footers.add(v);
    }
    /**
     * List.remove drops only the first matching entry and returns false when the view was never
     * added.
     */
    public boolean removeHeaderView(View v) { return headers.remove(v); }
    public boolean removeFooterView(View v) { return footers.remove(v); }
    public int getHeaderViewsCount() { return headers.size(); }
    public int getFooterViewsCount() { return footers.size(); }

    public void smoothScrollByOffset(int offset) { }
    public int getMaxScrollAmount() { return 0; }
}
