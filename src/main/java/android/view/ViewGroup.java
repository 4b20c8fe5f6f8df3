package android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tvbox.runtime.PluginWindows;

/** A view holding an ordered list of children, described to the web interface as a box of them. */
public class ViewGroup extends View implements ViewParent {
    /**
     * List order is drawing and description order; later children draw over earlier ones.
     */
    private final List<View> children = new ArrayList<>();

    public ViewGroup(Context context) {
        super(context);
    }

    public void addView(View child) {
        // An index of -1 appends at the end.
        addView(child, -1);
    }

    public void addView(View child, int index) {
        // Uses the child's current params; null ones are replaced by the defaults.
        addView(child, index, child.getLayoutParams());
    }

    public void addView(View child, LayoutParams params) {
        addView(child, -1, params);
    }

    /** An index of -1 appends. */
    public void addView(View child, int index, LayoutParams params) {
        // The child's own params are kept when this group accepts them, converted otherwise.
        child.setLayoutParams(params == null ? generateDefaultLayoutParams()
                : checkLayoutParams(params) ? params : generateLayoutParams(params));
        // The parent is set before onViewAdded, so the hook sees the child attached.
        child.parent = this;
        // Any negative index appends. An index above the current count throws
        // IndexOutOfBoundsException.
        children.add(index < 0 ? children.size() : index, child);
        onViewAdded(child);
    }

    protected void onViewAdded(View child) {
    }

    public void removeView(View view) {
        // The parent is cleared only when the view was a child here; other views are left
        // untouched.
        if (children.remove(view)) view.parent = null;
    }

    public void removeAllViews() {
        // Every child is detached before the list empties, so none keeps this group as parent.
        for (View child : children) child.parent = null;
        children.clear();
    }

    public int getChildCount() {
        return children.size();
    }

    /** Null for an index out of range. */
    public View getChildAt(int index) {
        return index < 0 || index >= children.size() ? null : children.get(index);
    }

    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return p;
    }

    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return generateDefaultLayoutParams();
    }

    protected boolean checkLayoutParams(LayoutParams p) {
        // Any non-null params are accepted, so addView converts params only in groups that
        // override this.
        return p != null;
    }

    /** The axis along which the web interface lays the children out: stacked here. */
    protected String tvboxAxis() {
        return "z";
    }

    @Override
    <T extends View> T tvboxFindBy(Predicate<View> test) {
        // The group's own match, from View, comes before any child's.
        T found = super.tvboxFindBy(test);
        // Depth first: a child's whole subtree is searched before its next sibling.
        for (int i = 0; found == null && i < children.size(); i++) {
            found = children.get(i).tvboxFindBy(test);
        }
        return found;
    }

    @Override
    protected void tvboxDescribe(JSONObject node) throws JSONException {
        // A group that draws itself is rasterized whole, children included.
        if (PluginWindows.drawsItself(getClass())) {
            super.tvboxDescribe(node);
            return;
        }
        JSONArray described = new JSONArray();
        for (View child : children) {
            // Hidden children describe as null and are left out.
            JSONObject childNode = child.tvboxNode();
            if (childNode != null) described.put(childNode);
        }
        // Children keep their list order in the description, even with hidden ones left out.
        node.put("axis", tvboxAxis()).put("children", described);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        for (View child : children) {
            // Any visibility other than VISIBLE skips the child.
            if (child.getVisibility() != VISIBLE) continue;
            // save and restore bracket each child so one child's translation does not carry over
            // to the next.
            canvas.save();
            // Each child draws in its own coordinates, offset by its left and top within this
            // group.
            canvas.translate(child.getLeft(), child.getTop());
            child.draw(canvas);
            canvas.restore();
        }
    }

    public static class LayoutParams {
        /**
         * Negative sizes are markers, not pixels: MATCH_PARENT fills the parent and WRAP_CONTENT
         * fits the content.
         */
        public static final int MATCH_PARENT = -1;
        public static final int WRAP_CONTENT = -2;

        public int width;
        public int height;

        public LayoutParams(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public LayoutParams(LayoutParams source) {
            // Only the size is copied; margins are handled by MarginLayoutParams.
            this(source.width, source.height);
        }
    }

    public static class MarginLayoutParams extends LayoutParams {
        public int leftMargin;
        public int topMargin;
        public int rightMargin;
        public int bottomMargin;

        public MarginLayoutParams(int width, int height) {
            super(width, height);
        }

        /** Margins are copied too when the source has them. */
        public MarginLayoutParams(LayoutParams source) {
            super(source);
            // A plain LayoutParams source leaves every margin at 0.
            if (source instanceof MarginLayoutParams margins) {
                setMargins(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin);
            }
        }

        /** No attributes are read, so the size wraps the content. */
        public MarginLayoutParams(Context c, AttributeSet attrs) {
            super(WRAP_CONTENT, WRAP_CONTENT);
        }

        public void setMargins(int left, int top, int right, int bottom) {
            leftMargin = left;
            topMargin = top;
            rightMargin = right;
            bottomMargin = bottom;
        }
    }
}
