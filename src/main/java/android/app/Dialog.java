/*
 * Base dialog that tracks its own created, showing and hidden state and reports show and dismiss
 * to PluginWindows instead of drawing. show runs onCreate once, then onStart, registers the dialog
 * and posts a layout pass on the decor view. hide unregisters but keeps the dialog counted as
 * shown, so a later dismiss still runs onStop and the dismiss listener. The tvbox methods let the
 * host deliver a back press, close the dialog, look up nodes by ID and read a JSON description
 * built from the window's content and background.
 */
package android.app;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import org.json.JSONException;
import org.json.JSONObject;

import tvbox.runtime.PluginWindows;

public class Dialog implements DialogInterface {
    /**
     * Assigned once at construction and reported as "id" in tvboxDescribe.
     */
    public final int tvboxWindowID = PluginWindows.nextID();
    private final Context context;
    private final Window window;
    private boolean cancelable = true;
    private boolean created;
    private boolean showing;
    /**
     * Set by hide so that dismiss still treats the dialog as shown.
     */
    private boolean hidden;
    private CharSequence title;
    private Activity owner;
    private OnCancelListener cancelListener;
    private OnDismissListener dismissListener;
    private OnShowListener showListener;
    private OnKeyListener keyListener;

    public Dialog(Context context) {
        this(context, 0);
    }

    public Dialog(Context context, int themeResId) {
        this.context = context;
        window = new Window(context);
        // The owner is filled in automatically only when the context is an Activity.
        if (context instanceof Activity activity) owner = activity;
    }

    protected Dialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        this(context, 0);
        // These replace the defaults left by the chained constructor.
        this.cancelable = cancelable;
        this.cancelListener = cancelListener;
    }

    public final Context getContext() {
        return context;
    }

    public Window getWindow() {
        return window;
    }

    public final Activity getOwnerActivity() {
        return owner;
    }

    public final void setOwnerActivity(Activity activity) {
        owner = activity;
    }

    public void setContentView(View view) {
        window.setContentView(view);
    }

    public void setContentView(View view, ViewGroup.LayoutParams params) {
        window.setContentView(view, params);
    }

    public void setContentView(int layoutResID) {
    }

    public <T extends View> T findViewById(int id) {
        return window.getDecorView().findViewById(id);
    }

    public View getCurrentFocus() {
        return window.getDecorView().findFocus();
    }

    public void setTitle(CharSequence value) {
        title = value;
    }

    public void setTitle(int value) {
        title = context.getResources().getString(value);
    }

    public CharSequence tvboxTitle() {
        return title;
    }

    public final boolean requestWindowFeature(int featureID) {
        return true;
    }

    public boolean isShowing() {
        return showing;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public boolean tvboxCancelable() {
        return cancelable;
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
        // Can only turn cancelling on; passing false leaves a cancelable dialog cancelable.
        if (cancel) cancelable = true;
    }

    public void setOnCancelListener(OnCancelListener listener) {
        cancelListener = listener;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        dismissListener = listener;
    }

    public void setOnShowListener(OnShowListener listener) {
        showListener = listener;
    }

    public void setOnKeyListener(OnKeyListener listener) {
        keyListener = listener;
    }

    public void setCancelMessage(Message message) {
    }

    public void setDismissMessage(Message message) {
    }

    protected void onCreate(Bundle savedInstanceState) {
    }

    protected void onStart() {
    }

    protected void onStop() {
    }

    public void onBackPressed() {
        // Back does nothing unless the dialog is cancelable.
        if (cancelable) cancel();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is handled on key up; every other key returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return false;
    }

    public void create() {
        // onCreate runs once per dialog with a null state, so showing again after hide or dismiss
        // does not rebuild the content.
        if (!created) {
            created = true;
            onCreate(null);
        }
    }

    public void show() {
        // A repeat show while showing is ignored; after hide or dismiss, show runs onStart,
        // registration and the show listener again.
        if (showing) return;
        create();
        onStart();
        showing = true;
        PluginWindows.shown(this);
        if (showListener != null) showListener.onShow(this);
        View view = window.getDecorView();
        // The layout pass is posted, so it runs after show has returned.
        view.post(view::tvboxDispatchLayout);
    }

    public void hide() {
        if (showing) {
            showing = false;
            hidden = true;
            PluginWindows.dismissed(this);
        }
    }

    public void dismiss() {
        // Also asks PluginWindows, so a dialog it still lists is removed and its onStop and
        // dismiss listener run; a hidden dialog counts as shown. Unregistering always happens,
        // even when not shown.
        boolean shown = showing || hidden || PluginWindows.showing(this);
        showing = false;
        hidden = false;
        PluginWindows.dismissed(this);
        if (!shown) return;
        onStop();
        if (dismissListener != null) dismissListener.onDismiss(this);
    }

    public void cancel() {
        // The cancel listener fires only while showing, so cancelling a hidden dialog skips it but
        // still runs the dismiss listener.
        if (showing && cancelListener != null) cancelListener.onCancel(this);
        dismiss();
    }

    public void tvboxBack() {
        if (keyListener != null) {
            // Both the down and up events always reach the key listener, since |= does not
            // short-circuit; either one returning true ends the back handling.
            boolean handled = keyListener.onKey(this, KeyEvent.KEYCODE_BACK,
                    new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            handled |= keyListener.onKey(this, KeyEvent.KEYCODE_BACK,
                    new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            if (handled) return;
        }
        // Next the window's back callback gets a chance, then onKeyDown; by default it returns
        // false, so onBackPressed runs.
        if (window.tvboxBackCallback()) return;
        if (!onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
            onBackPressed();
    }

    public void tvboxClose() {
        // Goes through cancel, which does not check cancelable, so a host close dismisses even a
        // non-cancelable dialog.
        cancel();
    }

    public View tvboxFind(int nodeID) {
        return window.getDecorView().tvboxFind(nodeID);
    }

    public JSONObject tvboxDescribe() throws JSONException {
        JSONObject node = new JSONObject()
                .put("id", tvboxWindowID)
                .put("cancelable", cancelable);
        if (title != null && title.length() > 0) node.put("title", title.toString());
        View content = window.tvboxContent();
        JSONObject root = content == null ? null : content.tvboxNode();
        if (root != null) node.put("root", root);
        Drawable background = window.tvboxBackground();
        // The drawable is asked for its colour with an empty state set.
        Integer color = background == null ? null : background.tvboxColor(new int[0]);
        // A colour whose top byte (alpha) is zero is left out, e.g. 0x00FF0000 gives 0 and is
        // skipped while 0x80FF0000 gives 0x80 and is written.
        if (color != null && color >>> 24 != 0) node.put("background", PluginWindows.hex(color));
        return node;
    }
}
