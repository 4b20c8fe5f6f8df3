/*
 * Implements the base node of a view tree that is shown remotely. Each view keeps its own layout,
 * padding, transform and input state, while one focused view is shared by all views through a
 * static field. Remote commands enter through tvboxActivate and tvboxTouch, which feed the same
 * listeners that local clicks, keys and touches use. For display, tvboxNode turns a visible view
 * into a JSON object of flags, density-independent sizes and colours. tvboxDescribe may then
 * measure, lay out and draw the view into an image when its class draws itself. Measurement uses
 * the nested MeasureSpec packing of a two-bit mode and a 30-bit size in one int.
 */
package android.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tvbox.runtime.PluginWindows;

/** The base view: tree node, layout, drawing, touch and key dispatch, serialized for web. */

public class View implements Drawable.Callback {
    /**
     * Marks a view without an id; findViewById returns null for it without searching.
     */
    public static final int NO_ID = -1;
    /**
     * Only VISIBLE counts as shown: isShown and tvboxNode treat INVISIBLE and GONE the same way.
     */
    public static final int VISIBLE = 0;
    public static final int INVISIBLE = 4;
    public static final int GONE = 8;

    /**
     * Values put into the array from getDrawableState, one per active state; tvboxNode passes that
     * array to the background's tvboxColor to pick a colour.
     */
    static final int STATE_FOCUSED = 16842908;
    static final int STATE_SELECTED = 16842913;
    static final int STATE_ENABLED = 16842910;
    static final int STATE_CHECKED = 16842912;
    static final int STATE_ACTIVATED = 16843518;
    static final int STATE_PRESSED = 16842919;

    /**
     * Source for generateViewId; it starts at 1 so the first generated id differs from NO_ID, and
     * the atomic counter gives concurrent callers distinct values. It does not look at ids
     * assigned through setId.
     */
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    /**
     * One handler on the main looper, shared by every view, so post, postDelayed and
     * removeCallbacks all act on the same queue whichever view they are called on.
     */
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    /** Identity of this view in the web interface. */
    public final int tvboxNodeID = PluginWindows.nextID();

    protected Context mContext;
    /**
     * Set by the containing parent; the upward walks in getRootView, isShown and hasFocus follow
     * it only while it is a View, so a non-View parent ends the walk.
     */
    ViewParent parent;

    private int id = NO_ID;
    private int visibility = VISIBLE;
    private ViewGroup.LayoutParams layoutParams;
    private int measuredWidth, measuredHeight;
    /**
     * Bounds written by layout; getWidth and getHeight fall back to layout params or measured size
     * while right - left or bottom - top is not positive.
     */
    private int left, top, right, bottom;
    private int scrollX, scrollY;
    private int minWidth, minHeight;
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;
    private int systemUiVisibility;

    private boolean enabled = true;
    private boolean clickable, longClickable, focusable, focusableInTouchMode;
    private boolean selected, pressed, activated;

    /**
     * Alpha and the scale factors default to 1, everything else to 0; of these only alpha is read
     * by tvboxNode.
     */
    private float alpha = 1, scaleX = 1, scaleY = 1, translationX, translationY, elevation, rotation;
    private float pivotX, pivotY;

    private Object tag;
    /**
     * Created on the first setTag(int, Object), so getTag(int) has to handle the map still being
     * null.
     */
    private Map<Integer, Object> keyedTags;
    private CharSequence contentDescription;

    private Drawable background;
    private ViewTreeObserver observer;
    OnClickListener clickListener;
    private OnLongClickListener longClickListener;
    private OnFocusChangeListener focusListener;
    private OnKeyListener keyListener;
    private OnTouchListener touchListener;

    /**
     * The single focused view for the whole process, shared across every view tree; requestFocus
     * and clearFocus are its only writers, and isFocused, hasFocus and getDrawableState read it.
     */
    private static View focusedView;

    public interface OnClickListener {
        void onClick(View view);
    }

    public interface OnLongClickListener {
        boolean onLongClick(View view);
    }

    public interface OnFocusChangeListener {
        void onFocusChange(View view, boolean hasFocus);
    }

    public interface OnKeyListener {
        boolean onKey(View view, int keyCode, KeyEvent event);
    }

    public interface OnTouchListener {
        boolean onTouch(View view, MotionEvent event);
    }

    public interface OnLayoutChangeListener {
        void onLayoutChange(View view, int left, int top, int right, int bottom,
                            int oldLeft, int oldTop, int oldRight, int oldBottom);
    }

    public interface OnAttachStateChangeListener {
        void onViewAttachedToWindow(View view);

        void onViewDetachedFromWindow(View view);
    }

    public interface OnSystemUiVisibilityChangeListener {
        void onSystemUiVisibilityChange(int visibility);
    }

    public View(Context context) {
        mContext = context;
    }

    /**
     * This and the other constructors delegate to the context-only one and ignore attributes and
     * style arguments, so nothing is read from XML.
     */
    public View(Context context, AttributeSet attrs) {
        this(context);
    }

    public View(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context);
    }

    public View(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        this(context);
    }

    public static int generateViewId() {
        return NEXT_ID.getAndIncrement();
    }

    public static int resolveSize(int size, int measureSpec) {
        return resolveSizeAndState(size, measureSpec, 0);
    }

    /**
     * Unlike resolveSizeAndState, an AT_MOST spec yields the spec size itself rather than the
     * smaller value: size 50 with AT_MOST 200 gives 200. Only UNSPECIFIED and any unknown mode
     * fall through to size.
     */
    public static int getDefaultSize(int size, int measureSpec) {
        return switch (MeasureSpec.getMode(measureSpec)) {
            case MeasureSpec.AT_MOST, MeasureSpec.EXACTLY -> MeasureSpec.getSize(measureSpec);
            default -> size;
        };
    }

    /**
     * childMeasuredState is accepted but not used. Example: size 300 with AT_MOST 200 gives 200,
     * with EXACTLY 200 gives 200, and with UNSPECIFIED gives 300.
     */
    public static int resolveSizeAndState(int size, int measureSpec, int childMeasuredState) {
        int specSize = MeasureSpec.getSize(measureSpec);
        return switch (MeasureSpec.getMode(measureSpec)) {
            case MeasureSpec.EXACTLY -> specSize;
            case MeasureSpec.AT_MOST -> Math.min(size, specSize);
            default -> size;
        };
    }

    //region tree

    public final Context getContext() {
        return mContext;
    }

    public Resources getResources() {
        // Falls back to the system resources when the view was built with a null context, so
        // callers such as tvboxNode still get display metrics.
        return mContext == null ? Resources.getSystem() : mContext.getResources();
    }

    public final ViewParent getParent() {
        return parent;
    }

    /**
     * Climbs parent links while they are Views and returns the last View reached; a view without a
     * parent returns itself.
     */
    public View getRootView() {
        View root = this;
        while (root.parent instanceof View view) {
            root = view;
        }
        return root;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag(int key) {
        return keyedTags == null ? null : keyedTags.get(key);
    }

    public void setTag(int key, Object tag) {
        if (keyedTags == null) keyedTags = new HashMap<>();
        keyedTags.put(key, tag);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findViewById(int id) {
        // NO_ID short-circuits to null, so a view without an id is never found by this call;
        // otherwise ids are compared through tvboxFindBy.
        return id == NO_ID ? null : (T) tvboxFindBy(v -> v.id == id);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findViewWithTag(Object tag) {
        // A null tag returns null at once; other tags match by tag.equals(v.tag), so a candidate
        // whose own tag is null simply does not match.
        return tag == null ? null : (T) tvboxFindBy(v -> tag.equals(v.tag));
    }

    /** Finds a view matching the test; a plain view checks only itself. */
    <T extends View> T tvboxFindBy(Predicate<View> test) {
        return test.test(this) ? (T) this : null;
    }

    public View tvboxFind(int nodeID) {
        // Matches the tvboxNodeID fixed when each view was created, so lookups use the same
        // identity that tvboxNode writes as "id".
        return tvboxFindBy(v -> v.tvboxNodeID == nodeID);
    }

    public ViewGroup.LayoutParams getLayoutParams() {
        return layoutParams;
    }

    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // Rejects null explicitly; getWidth, getHeight and tvboxNode still check for null because
        // layoutParams starts unset.
        if (params == null) throw new NullPointerException("Layout parameters cannot be null");
        layoutParams = params;
    }

    //endregion
    //region state

    public int getVisibility() {
        return visibility;
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    public boolean isShown() {
        // Walks from this view up through View parents and returns false at the first one that is
        // not VISIBLE; reaching a non-View parent or no parent ends the walk with true.
        for (View view = this; view != null; view = view.parent instanceof View p ? p : null) {
            if (view.visibility != VISIBLE) return false;
        }
        return true;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public boolean isLongClickable() {
        return longClickable;
    }

    public void setLongClickable(boolean longClickable) {
        this.longClickable = longClickable;
    }

    public boolean isFocusable() {
        return focusable;
    }

    public void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    public void setFocusable(int focusable) {
        // Any nonzero value counts as focusable, reducing a mode constant to a flag.
        this.focusable = focusable != 0;
    }

    public boolean isFocusableInTouchMode() {
        return focusableInTouchMode;
    }

    public void setFocusableInTouchMode(boolean focusableInTouchMode) {
        this.focusableInTouchMode = focusableInTouchMode;
        // Enabling touch-mode focus also turns on ordinary focus; disabling it leaves focusable as
        // it was.
        if (focusableInTouchMode) focusable = true;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isPressed() {
        return pressed;
    }

    public void setPressed(boolean pressed) {
        this.pressed = pressed;
    }

    public boolean isActivated() {
        return activated;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }

    public boolean isFocused() {
        return focusedView == this;
    }

    public boolean hasFocus() {
        // Starts at the focused view and climbs its View parents, so a view has focus when it or
        // any descendant is focused.
        View view = focusedView;
        while (view != null) {
            if (view == this) return true;
            view = view.parent instanceof View p ? p : null;
        }
        return false;
    }

    public View findFocus() {
        return hasFocus() ? focusedView : null;
    }

    public boolean isInTouchMode() {
        return false;
    }

    public boolean isAttachedToWindow() {
        return true;
    }

    public boolean isLaidOut() {
        return true;
    }

    public boolean isHardwareAccelerated() {
        return false;
    }

    public boolean isInEditMode() {
        return false;
    }

    public final boolean requestFocus() {
        // 130: focus direction down
        return requestFocus(130);
    }

    public final boolean requestFocus(int direction) {
        return requestFocus(direction, null);
    }

    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        // Returns true without calling listeners when already focused, so repeated requests fire
        // no focus changes.
        if (focusedView == this) return true;
        View previous = focusedView;
        // focusedView is switched before the callbacks run, so the old view's listener, called
        // first with false, already sees isFocused false, and the new one sees true. This method
        // always returns true.
        focusedView = this;
        if (previous != null && previous.focusListener != null) previous.focusListener.onFocusChange(previous, false);
        if (focusListener != null) focusListener.onFocusChange(this, true);
        return true;
    }

    public void clearFocus() {
        // Only the focused view can clear focus; on any other view the call does nothing, and
        // afterwards no view holds focus.
        if (focusedView != this) return;
        focusedView = null;
        if (focusListener != null) focusListener.onFocusChange(this, false);
    }

    public void setOnClickListener(OnClickListener listener) {
        // Setting a listener, even null, makes the view clickable; later clearing the listener
        // does not reset clickable.
        if (!clickable) clickable = true;
        this.clickListener = listener;
    }

    public boolean hasOnClickListeners() {
        return clickListener != null;
    }

    public void setOnLongClickListener(OnLongClickListener listener) {
        // As with click listeners, long-clickable is set even for a null listener and is not reset
        // when it is cleared.
        longClickable = true;
        longClickListener = listener;
    }

    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        focusListener = listener;
    }

    public OnFocusChangeListener getOnFocusChangeListener() {
        return focusListener;
    }

    public void setOnKeyListener(OnKeyListener listener) {
        keyListener = listener;
    }

    public void setOnTouchListener(OnTouchListener listener) {
        touchListener = listener;
    }

    public void setOnSystemUiVisibilityChangeListener(OnSystemUiVisibilityChangeListener listener) {
    }

    public void addOnLayoutChangeListener(OnLayoutChangeListener listener) {
    }

    public void removeOnLayoutChangeListener(OnLayoutChangeListener listener) {
    }

    public void addOnAttachStateChangeListener(OnAttachStateChangeListener listener) {
        // Views are never detached.
    }

    public void removeOnAttachStateChangeListener(OnAttachStateChangeListener listener) {
    }

    public boolean performClick() {
        // Returns false without a listener so tvboxActivate can go on to its other handlers.
        if (clickListener == null) return false;
        clickListener.onClick(this);
        return true;
    }

    /** Alias for {@link #performClick()}. */
    public boolean callOnClick() {
        return performClick();
    }

    public boolean performLongClick() {
        // Returns the listener's own result, or false when none is set.
        return longClickListener != null && longClickListener.onLongClick(this);
    }

    //endregion
    //region remote control

    public boolean tvboxTappable() {
        // A click listener or an item tap always makes the view tappable; key or touch listeners
        // count only on views that are not ViewGroups.
        if (clickListener != null) return true;
        if (tvboxItemTap != null) return true;
        return !(this instanceof ViewGroup) && (keyListener != null || touchListener != null);
    }

    /** Whether the view reacts to direct touches within its frame. */
    public boolean tvboxTouchable() {
        // Also true when the class overrides onTouchEvent, as PluginWindows.overrides reports,
        // even with no listener set.
        return touchListener != null || PluginWindows.overrides(getClass(), "onTouchEvent", MotionEvent.class);
    }

    /** Synthesizes a touch gesture at a relative position, for web touch control. */
    public void tvboxTouch(float nx, float ny) {
        // Clamps the normalized position to [0, 1] and scales by the current size: nx 1.5 on a
        // 200-pixel-wide view gives x 200, and nx -0.2 gives 0.
        float x = Math.max(0, Math.min(1, nx)) * getWidth();
        float y = Math.max(0, Math.min(1, ny)) * getHeight();
        long now = System.currentTimeMillis();
        // Sends down, then move 16 ms later, then up 80 ms after the down, all at one point and
        // all through dispatchTouchEvent, so both the touch listener and onTouchEvent see the
        // gesture.
        dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        dispatchTouchEvent(MotionEvent.obtain(now, now + 16, MotionEvent.ACTION_MOVE, x, y, 0));
        dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Activates this view as a remote-control OK press would. */
    public void tvboxActivate() {
        // Focus is requested first so focus listeners run before any click handling.
        if (focusable || focusListener != null) requestFocus();
        // Handlers are tried in order: click listener, item tap, key listener, touch listener; the
        // first that handles the press ends the chain.
        if (performClick()) return;
        if (tvboxItemTap != null) {
            tvboxItemTap.run();
            return;
        }
        if (keyListener != null) {
            // 23: DPAD center key
            boolean handled = keyListener.onKey(this, 23,
                new KeyEvent(KeyEvent.ACTION_DOWN, 23));
            // Uses |= rather than a short-circuit, so the up event is delivered even when the down
            // event was handled.
            handled |= keyListener.onKey(this, 23,
                new KeyEvent(KeyEvent.ACTION_UP, 23));
            if (handled) return;
        }
        // The last fallback taps the centre by calling the listener directly, bypassing
        // dispatchTouchEvent and its enabled check; its result is ignored because nothing follows.
        if (touchListener != null) {
            long now = System.currentTimeMillis();
            float x = getWidth() / 2F, y = getHeight() / 2F;
            touchListener.onTouch(this, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            touchListener.onTouch(this, MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    /** Fallback run by {@link #tvboxActivate()} when no click listener handles it. */
    public Runnable tvboxItemTap;

    /** Delivers a value entered by the user in the web interface. */
    public void tvboxSetValue(Object value) {
    }

    /** Notifies a view that its enclosing interface was submitted from the web interface. */
    public void tvboxSubmit() {
    }

    //endregion
    //region lifecycle

    public boolean post(Runnable action) {
        // Posts go to the shared main-looper handler, and its result is returned as is.
        return HANDLER.post(action);
    }

    public boolean postDelayed(Runnable action, long delayMillis) {
        return HANDLER.postDelayed(action, delayMillis);
    }

    public boolean removeCallbacks(Runnable action) {
        // Removes the action from the shared handler, so it also cancels the same Runnable posted
        // through another view; the result is always true.
        HANDLER.removeCallbacks(action);
        return true;
    }

    public void postInvalidate() {
    }

    public void invalidate() {
        // Repaints are pulled by the web interface; nothing to schedule.
    }

    public void requestLayout() {
    }

    public boolean isLayoutRequested() {
        return false;
    }

    public void forceLayout() {
    }

    public void bringToFront() {
    }

    public ViewTreeObserver getViewTreeObserver() {
        // Created lazily; tvboxDispatchLayout notifies nothing until some caller has asked for the
        // observer.
        if (observer == null) observer = new ViewTreeObserver();
        return observer;
    }

    /** Notifies registered observers that this view has been laid out. */
    public void tvboxDispatchLayout() {
        if (observer != null) observer.dispatchOnGlobalLayout();
    }

    //endregion
    //region background, padding, transforms

    public Drawable getBackground() {
        return background;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    public void setBackgroundDrawable(Drawable background) {
        this.background = background;
    }

    public void setBackgroundColor(int color) {
        this.background = new ColorDrawable(color);
    }

    public void setBackgroundResource(int resid) {
        // A resource id of 0 clears the background.
        if (resid == 0) this.background = null;
    }

    public void setBackgroundTintList(ColorStateList tint) {
    }

    public void setForeground(Drawable foreground) {
    }

    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    /**
     * Start maps to left and end to right, matching getPaddingStart and getPaddingEnd, so padding
     * is always treated as left-to-right.
     */
    public void setPaddingRelative(int start, int top, int end, int bottom) {
        setPadding(start, top, end, bottom);
    }

    public int getPaddingLeft() {
        return paddingLeft;
    }

    public int getPaddingTop() {
        return paddingTop;
    }

    public int getPaddingRight() {
        return paddingRight;
    }

    public int getPaddingBottom() {
        return paddingBottom;
    }

    public int getPaddingStart() {
        return paddingLeft;
    }

    public int getPaddingEnd() {
        return paddingRight;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    public void setPivotX(float pivotX) {
        this.pivotX = pivotX;
    }

    public void setPivotY(float pivotY) {
        this.pivotY = pivotY;
    }

    public float getPivotX() {
        return pivotX;
    }

    public float getPivotY() {
        return pivotY;
    }

    public float getTranslationX() {
        return translationX;
    }

    public float getTranslationY() {
        return translationY;
    }

    public void setTranslationX(float translationX) {
        this.translationX = translationX;
    }

    public void setTranslationY(float translationY) {
        this.translationY = translationY;
    }

    public void setTranslationZ(float translationZ) {
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public float getElevation() {
        return elevation;
    }

    public void setElevation(float elevation) {
        this.elevation = elevation;
    }

    public float getX() {
        // getX and getY add the translation to the layout position; setX stores only the
        // difference, so with left 10, setX(25) gives translationX 15 and getX returns 25 until
        // layout moves left.
        return left + translationX;
    }

    public float getY() {
        return top + translationY;
    }

    public void setX(float x) {
        translationX = x - left;
    }

    public void setY(float y) {
        translationY = y - top;
    }

    public void setClipToOutline(boolean clipToOutline) {
    }

    public void setLayerType(int layerType, Paint paint) {
    }

    public void setOverScrollMode(int overScrollMode) {
    }

    public void setHorizontalScrollBarEnabled(boolean enabled) {
    }

    public void setVerticalScrollBarEnabled(boolean enabled) {
    }

    public void setScrollBarStyle(int style) {
    }

    public void setFitsSystemWindows(boolean fitsSystemWindows) {
    }

    public void setSystemUiVisibility(int systemUiVisibility) {
        this.systemUiVisibility = systemUiVisibility;
    }

    public int getSystemUiVisibility() {
        return systemUiVisibility;
    }

    public void setKeepScreenOn(boolean keepScreenOn) {
    }

    public void setSoundEffectsEnabled(boolean soundEffectsEnabled) {
    }

    public void setHapticFeedbackEnabled(boolean hapticFeedbackEnabled) {
    }

    public boolean performHapticFeedback(int feedbackConstant) {
        return false;
    }

    public void setDrawingCacheEnabled(boolean enabled) {
    }

    public boolean isDrawingCacheEnabled() {
        return false;
    }

    public void buildDrawingCache() {
    }

    public void buildDrawingCache(boolean autoScale) {
    }

    public void destroyDrawingCache() {
    }

    public Bitmap getDrawingCache() {
        return null;
    }

    public Bitmap getDrawingCache(boolean autoScale) {
        return null;
    }

    public void setDrawingCacheBackgroundColor(int color) {
    }

    public void setWillNotDraw(boolean willNotDraw) {
    }

    public void setContentDescription(CharSequence contentDescription) {
        this.contentDescription = contentDescription;
    }

    public CharSequence getContentDescription() {
        return contentDescription;
    }

    public void setImportantForAccessibility(int mode) {
    }

    public void setNextFocusDownId(int nextFocusDownId) {
    }

    public void setNextFocusUpId(int nextFocusUpId) {
    }

    public void setNextFocusLeftId(int nextFocusLeftId) {
    }

    public void setNextFocusRightId(int nextFocusRightId) {
    }

    public void setNextFocusForwardId(int nextFocusForwardId) {
    }

    public void setDuplicateParentStateEnabled(boolean duplicateParentStateEnabled) {
    }

    public void setMinimumWidth(int minWidth) {
        this.minWidth = minWidth;
    }

    public void setMinimumHeight(int minHeight) {
        this.minHeight = minHeight;
    }

    public int getMinimumWidth() {
        return minWidth;
    }

    public int getMinimumHeight() {
        return minHeight;
    }

    public WindowInsets getRootWindowInsets() {
        return new WindowInsets();
    }

    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        return insets;
    }

    public void requestApplyInsets() {
    }

    public IBinder getWindowToken() {
        return null;
    }

    public IBinder getApplicationWindowToken() {
        return null;
    }

    public void getWindowVisibleDisplayFrame(Rect outRect) {
        // Reports a fixed 1920 by 1080 frame whatever the view's size.
        outRect.set(0, 0, 1920, 1080);
    }

    public void getLocationOnScreen(int[] location) {
        // Copies this view's own left and top; location needs at least two elements.
        location[0] = left;
        location[1] = top;
    }

    public void getLocationInWindow(int[] location) {
        getLocationOnScreen(location);
    }

    public boolean getGlobalVisibleRect(Rect r) {
        r.set(left, top, right, bottom);
        return true;
    }

    public void getDrawingRect(Rect outRect) {
        // Offsets the frame by the scroll position: scroll (0, 40) on a 100 by 50 view gives the
        // rect (0, 40, 100, 90).
        outRect.set(scrollX, scrollY, scrollX + getWidth(), scrollY + getHeight());
    }

    public void getHitRect(Rect outRect) {
        outRect.set(left, top, right, bottom);
    }

    public void scrollTo(int x, int y) {
        scrollX = x;
        scrollY = y;
    }

    public void scrollBy(int x, int y) {
        // Relative scrolling goes through scrollTo, so overrides of scrollTo also see scrollBy.
        scrollTo(scrollX + x, scrollY + y);
    }

    public int getScrollX() {
        return scrollX;
    }

    public int getScrollY() {
        return scrollY;
    }

    public boolean canScrollVertically(int direction) {
        return false;
    }

    public boolean canScrollHorizontally(int direction) {
        return false;
    }

    //endregion
    //region events

    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key listener sees key events here; onKeyDown and onKeyUp are not called, and
        // without a listener the result is false.
        return keyListener != null && keyListener.onKey(this, event.getKeyCode(), event);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        // The touch listener is consulted only while the view is enabled; if it declines or the
        // view is disabled, onTouchEvent decides the result.
        if (touchListener != null && enabled && touchListener.onTouch(this, event)) return true;
        return onTouchEvent(event);
    }

    //endregion
    //region drawing

    /** Drawable states reflecting the view's current state, as the web interface shows them. */
    public int[] getDrawableState() {
        // States are added in a fixed order; a disabled, unfocused, idle view yields an empty
        // array.
        List<Integer> states = new ArrayList<>();
        if (enabled) states.add(STATE_ENABLED);
        if (isFocused()) states.add(STATE_FOCUSED);
        if (selected) states.add(STATE_SELECTED);
        if (activated) states.add(STATE_ACTIVATED);
        if (pressed) states.add(STATE_PRESSED);
        if (tvboxChecked()) states.add(STATE_CHECKED);
        return states.stream().mapToInt(Integer::intValue).toArray();
    }

    /** Whether the view considers itself checked, for checkable views. */
    protected boolean tvboxChecked() {
        // An override returning true adds STATE_CHECKED to getDrawableState and so to the
        // background colour lookup in tvboxNode.
        return false;
    }

    public void refreshDrawableState() {
        // The export queries drawable state on demand.
    }

    @Override
    public void invalidateDrawable(Drawable drawable) {
    }

    @Override
    public void scheduleDrawable(Drawable drawable, Runnable what, long when) {
    }

    @Override
    public void unscheduleDrawable(Drawable drawable, Runnable what) {
    }

    /** Measures the view to the given specs, then records the result. */
    public final void measure(int widthMeasureSpec, int heightMeasureSpec) {
        // Final so every measure goes through onMeasure; results are read back with
        // getMeasuredWidth and getMeasuredHeight.
        onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Negative minimums are clamped to 0. With minWidth 40, an UNSPECIFIED width spec gives 40
        // and an AT_MOST 600 spec gives 600.
        setMeasuredDimension(getDefaultSize(Math.max(minWidth, 0), widthMeasureSpec),
            getDefaultSize(Math.max(minHeight, 0), heightMeasureSpec));
    }

    protected final void setMeasuredDimension(int width, int height) {
        measuredWidth = width;
        measuredHeight = height;
    }

    public final int getMeasuredWidth() {
        return measuredWidth;
    }

    public final int getMeasuredHeight() {
        return measuredHeight;
    }

    protected int getSuggestedMinimumWidth() {
        return minWidth;
    }

    protected int getSuggestedMinimumHeight() {
        return minHeight;
    }

    /** Positions the view, notifying subclasses. */
    public void layout(int l, int t, int r, int b) {
        // Compared against the old bounds before they are overwritten; a first layout to (0, 0, 0,
        // 0) from the initial zero bounds counts as unchanged.
        boolean changed = (l != left) || (t != top) || (r != right) || (b != bottom);
        left = l;
        top = t;
        right = r;
        bottom = b;
        // onSizeChanged runs only when an edge moved, before onLayout, and receives 0 for the old
        // size; onLayout runs on every call.
        if (changed) onSizeChanged(r - l, b - t, 0, 0);
        onLayout(changed, l, t, r, b);
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    }

    protected void onAttachedToWindow() {
    }

    protected void onDetachedFromWindow() {
    }

    protected void onFinishInflate() {
    }

    public void draw(Canvas canvas) {
        // Draws the background, then the view's own content, then children, so each layer paints
        // over the previous one.
        if (background != null) background.draw(canvas);
        onDraw(canvas);
        dispatchDraw(canvas);
    }

    protected void onDraw(Canvas canvas) {
    }

    protected void dispatchDraw(Canvas canvas) {
    }

    //endregion
    //region geometry

    public final int getLeft() {
        return left;
    }

    public final int getTop() {
        return top;
    }

    public final int getRight() {
        return right;
    }

    public final int getBottom() {
        return bottom;
    }

    public final int getWidth() {
        // Prefers laid-out bounds, then a positive explicit layout width, then the measured width:
        // a view with zero bounds and layout width 120 reports 120, while a non-positive layout
        // width falls through to the measured width.
        return right - left > 0 ? right - left
            : layoutParams != null && layoutParams.width > 0 ? layoutParams.width : measuredWidth;
    }

    /**
     * Same fallback chain as getWidth, using heights.
     */
    public final int getHeight() {
        return bottom - top > 0 ? bottom - top
            : layoutParams != null && layoutParams.height > 0 ? layoutParams.height : measuredHeight;
    }

    //endregion
    //region serialization

    /** Serializes this view and its subtree for the web interface. */
    public final JSONObject tvboxNode() throws JSONException {
        // INVISIBLE and GONE views yield null, and tvboxDescribe is not reached for them, so
        // nothing below a hidden view is serialized here.
        if (visibility != VISIBLE) return null;
        JSONObject node = new JSONObject().put("id", tvboxNodeID).put("type", "view");
        // Flags are written only when they differ from the default; selected and activated share
        // the single selected flag.
        if (!enabled) node.put("enabled", false);
        if (selected || activated) node.put("selected", true);
        if (isFocused()) node.put("focused", true);
        // Only alpha below 0.99 is sent, so nearly opaque values are dropped.
        if (alpha < 0.99F) node.put("alpha", alpha);
        if (tvboxTappable()) node.put("tappable", true);

        // The colour is resolved for the current drawable state, so a state-dependent background
        // follows focus, selection and pressed state.
        Integer fill = background == null ? null : background.tvboxColor(getDrawableState());
        // The unsigned shift isolates the alpha byte even for negative ints: 0x80FF0000 gives 0x80
        // and is sent, while a colour whose alpha byte is 0 is omitted.
        if (fill != null && (fill >>> 24) != 0) node.put("background", PluginWindows.hex(fill));

        // Pixel values are divided by the density and rounded: with density 2, padding of 15
        // pixels is sent as 8.
        float density = getResources().getDisplayMetrics().density;
        // OR-ing the four values is zero only when all are zero, so padding is sent when any side
        // is set.
        if ((paddingLeft | paddingTop | paddingRight | paddingBottom) != 0) {
            node.put("padding", new JSONArray()
                .put(Math.round(paddingLeft / density)).put(Math.round(paddingTop / density))
                .put(Math.round(paddingRight / density)).put(Math.round(paddingBottom / density)));
        }
        if (layoutParams != null) {
            // Only positive explicit sizes are sent; MATCH_PARENT is reported separately, and only
            // for the width.
            if (layoutParams.width > 0) node.put("width", Math.round(layoutParams.width / density));
            if (layoutParams.height > 0) node.put("height", Math.round(layoutParams.height / density));
            if (layoutParams.width == ViewGroup.LayoutParams.MATCH_PARENT) node.put("fillWidth", true);
            // Weight is sent only for linear-layout params with a positive weight.
            if (layoutParams instanceof LinearLayout.LayoutParams linear && linear.weight > 0) {
                node.put("weight", linear.weight);
            }
        }
        // Subclasses add to the node last, so keys they write replace the ones set above.
        tvboxDescribe(node);
        return node;
    }

    protected void tvboxDescribe(JSONObject node) throws JSONException {
        // Only views that draw their own content are rasterized.
        if (!PluginWindows.drawsItself(getClass())) return;
        // When the view has no size yet, it is measured against an upper bound of 600 pixels on
        // each side.
        int width = getWidth(), height = getHeight();
        if (width <= 0 || height <= 0) {
            measure(
                MeasureSpec.makeMeasureSpec(600, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(600, MeasureSpec.AT_MOST));
            width = getMeasuredWidth();
            height = getMeasuredHeight();
        }
        // An image is made only for sizes from 1 to 2000 pixels on each side; anything else leaves
        // the node as a plain view.
        if (width <= 0 || height <= 0 || width > 2000 || height > 2000) return;
        // Lays out at the origin when the current bounds do not match the size to draw, which also
        // moves left and top to 0.
        if (right - left != width || bottom - top != height) layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        // The node's type becomes image, carrying the bitmap as encoded by PluginWindows.png.
        node.put("type", "image").put("image", PluginWindows.png(bitmap, false));
        // Touch is offered only while the view is enabled and tvboxTouchable reports a handler.
        if (enabled && tvboxTouchable()) node.put("touch", true);
        float density = getResources().getDisplayMetrics().density;
        // Replaces any width and height from tvboxNode with the drawn size in density-independent
        // units.
        node.put("width", Math.round(width / density)).put("height", Math.round(height / density));
    }

    //endregion

    /**
     * Android 的 View.MeasureSpec
     */
    public static class MeasureSpec {
        /**
         * Each spec packs the mode in the top two bits and the size in the low 30 bits; AT_MOST
         * sets the sign bit, so such a spec is negative.
         */
        public static final int UNSPECIFIED = 0;
        public static final int EXACTLY = 1 << 30;
        public static final int AT_MOST = 1 << 31;
        /**
         * Shifting ((1 << 30) - 1) left by 30 keeps only its two lowest one bits, giving
         * 0xC0000000, the top two bits.
         */
        private static final int MODE_MASK = ((1 << 30) - 1) << 30;

        public static int makeMeasureSpec(int size, int mode) {
            // Size bits from bit 30 up are dropped and mode bits outside the mask are ignored:
            // makeMeasureSpec(600, AT_MOST) is 0x80000258, and getSize returns 600 from it.
            return (size & ~MODE_MASK) | (mode & MODE_MASK);
        }

        public static int getMode(int measureSpec) {
            // Returns the mode still in its high bits, so it compares directly with EXACTLY and
            // AT_MOST.
            return (measureSpec & MODE_MASK);
        }

        public static int getSize(int measureSpec) {
            return (measureSpec & ~MODE_MASK);
        }
    }
}
