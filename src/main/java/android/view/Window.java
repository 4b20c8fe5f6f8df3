package android.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.util.ArrayList;
import java.util.List;

/** A dialog's or the host activity's window: a decor view holding the content, and back callbacks. */
public class Window {
    /**
     * One entry per callback; priority is kept as it was given.
     */
    private record Registered(int priority, OnBackInvokedCallback callback) {}

    private final Context context;
    private FrameLayout decor;
    private View content;
    private Drawable background;
    private final List<Registered> backCallbacks = new ArrayList<>();
    private final OnBackInvokedDispatcher backDispatcher = new OnBackInvokedDispatcher() {
        @Override
        public void registerOnBackInvokedCallback(int priority, OnBackInvokedCallback callback) {
            // Registering again only changes the priority.
            unregisterOnBackInvokedCallback(callback);
            // Appended last, so among equal priorities the newest registration comes last in the
            // list.
            backCallbacks.add(new Registered(priority, callback));
        }

        @Override
        public void unregisterOnBackInvokedCallback(OnBackInvokedCallback callback) {
            // Matches by identity, so two equal but distinct callbacks stay separate entries.
            backCallbacks.removeIf(registered -> registered.callback == callback);
        }
    };

    public Window(Context context) {
        this.context = context;
    }

    /**
     * Created on the first call and kept after that; until then peekDecorView returns null.
     */
    public View getDecorView() {
        if (decor == null) decor = new FrameLayout(context);
        return decor;
    }

    /** The decor, or null before anything asked for it. */
    public View peekDecorView() {
        return decor;
    }

    public void setContentView(View view) {
        // Passes the view's own layout params on to the two-argument form.
        setContentView(view, view.getLayoutParams());
    }

    /** The view becomes the decor's only child. */
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // Makes sure the decor exists before it is used.
        getDecorView();
        // Clearing first leaves the decor with only the newest content view.
        decor.removeAllViews();
        decor.addView(view, params);
        content = view;
    }

    public void setBackgroundDrawable(Drawable drawable) {
        background = drawable;
    }

    public OnBackInvokedDispatcher getOnBackInvokedDispatcher() {
        return backDispatcher;
    }

    /** The content view, or null before any. */
    public View tvboxContent() {
        return content;
    }

    public Drawable tvboxBackground() {
        return background;
    }

    /**
     * Hands a back press to the highest-priority callback at PRIORITY_DEFAULT or above, the latest
     * of equal priority; observers never take it. False when there is none.
     */
    public boolean tvboxBackCallback() {
        Registered chosen = null;
        for (Registered registered : backCallbacks) {
            // The >= on equal priority lets a later entry replace the earlier choice, so the
            // newest registration wins ties.
            if (registered.priority >= OnBackInvokedDispatcher.PRIORITY_DEFAULT
                    && (chosen == null || registered.priority >= chosen.priority)) {
                chosen = registered;
            }
        }
        if (chosen == null) return false;
        chosen.callback.onBackInvoked();
        return true;
    }
}
