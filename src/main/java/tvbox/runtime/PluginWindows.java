package tvbox.runtime;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntFunction;

import org.json.JSONArray;
import org.json.JSONObject;

// The live window registry and the per-process snapshot state: open
// dialogs, the host overlay, opened links and the copied text.
public final class PluginWindows {
    // Id of the host overlay in events and snapshots.
    static final int ACTIVITY_WINDOW = 0;

    private static final AtomicInteger IDS = new AtomicInteger();
    // Open dialogs in display order.
    private static final List<Dialog> showing = new ArrayList<>();
    private static final List<String> links = new ArrayList<>();
    private static volatile boolean settingOpen;
    private static String clipboard;

    private PluginWindows() {
    }

    public static int nextID() {
        return IDS.incrementAndGet();
    }

    public static synchronized void shown(Dialog dialog) {
        // Removing first keeps each dialog listed once and moves a re-shown dialog to the end, so
        // the list stays in display order.
        showing.remove(dialog);
        showing.add(dialog);
    }

    public static synchronized void dismissed(Dialog dialog) {
        showing.remove(dialog);
    }

    public static boolean any() {
        // The lock is released before overlay() so the registry lock is never held while the host
        // activity is queried.
        synchronized (PluginWindows.class) {
            if (!showing.isEmpty()) {
                return true;
            }
        }
        // An overlay with at least one child also counts as an open window.
        return overlay() != null;
    }

    // Whether a dialog is still open in the registry.
    public static synchronized boolean showing(Dialog dialog) {
        return showing.contains(dialog);
    }

    private static synchronized List<Dialog> windows() {
        // A copy, so callers iterate without the lock while dialogs are shown or dismissed on the
        // main thread.
        return new ArrayList<>(showing);
    }

    public static synchronized void open(Intent intent) {
        // A chooser is unwrapped to its target intent.
        if (intent != null && intent.getChooserTarget() != null) {
            intent = intent.getChooserTarget();
        }
        // The data URI wins; shared text is used only when the intent has no data.
        String link = intent == null ? null : intent.getDataString();
        if (link == null && intent != null) {
            link = intent.getStringExtra(Intent.EXTRA_TEXT);
        }
        if (link != null) {
            openLink(link);
        }
    }

    public static synchronized void openLink(String link) {
        if (link != null && link.matches("(?i)[a-z][a-z0-9+.-]*:.+")) {
            links.add(link);
        }
    }

    // Records whether the plugin's settings form is open and passes it
    // on to the cloud drive bridge.
    public static void settingOpen(boolean open) {
        settingOpen = open;
        CloudDriveBridge.openToNetwork(open);
    }

    public static boolean settingOpen() {
        return settingOpen;
    }

    public static synchronized void copied(String text) {
        clipboard = text;
    }

    // The host's current activity.
    public static Activity activity() {
        return ActivityThread.currentActivityThread().hostActivity();
    }

    // Run work on the main thread and return its result, waiting at most
    // 15 seconds when called from another thread.
    public static <T> T onMain(Callable<T> work) throws Exception {
        Looper main = Looper.getMainLooper();
        if (main.isCurrentThread()) {
            return work.call();
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        // post returns false once the main looper is quitting, so the result future would never
        // complete; that case fails at once instead.
        boolean posted = new Handler(main).post(() -> {
            try {
                result.complete(work.call());
            } catch (Throwable error) {
                result.completeExceptionally(error);
            }
        });
        if (!posted) {
            throw new IllegalStateException("The plugin has closed");
        }
        try {
            // A worker blocked here would wait for ever if the main thread never runs the task;
            // the timeout turns that into a TimeoutException from get.
            return result.get(15, TimeUnit.SECONDS);
        } catch (ExecutionException failed) {
            // Unwrap the task's own exception so callers see what the work threw; an Error or
            // other Throwable stays wrapped in the ExecutionException.
            if (failed.getCause() instanceof Exception error) {
                throw error;
            }
            throw failed;
        }
    }

    // Wait until the main thread has handled every earlier message.
    public static void settle() {
        try {
            onMain(() -> null);
        } catch (Exception ignored) {
        }
    }

    // Poll until a window opens, a notice arrives or the time passes.
    public static void await(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            settle();
            // Checked after settle so work queued by the caller has already run on the main
            // thread.
            if (any() || PluginNotices.pending()) {
                return;
            }
            // The deadline is checked after the first look, so a zero or negative wait still polls
            // once.
            if (System.currentTimeMillis() >= end) {
                return;
            }
            // A 100 ms step, so a 1000 ms wait polls the windows about ten times.
            Thread.sleep(100);
        }
    }

    // The open windows with their view trees (overlay first) plus the
    // opened links and copied text since the last poll.
    public static JSONObject state() throws Exception {
        // Let a click's effect reach the windows before they are read.
        settle();
        JSONArray windows = onMain(() -> {
            JSONArray list = new JSONArray();
            View overlay = overlay();
            JSONObject overlayNode = overlay == null ? null : overlay.tvboxNode();
            // The overlay is listed only when it describes itself.
            if (overlayNode != null) {
                list.put(new JSONObject().put("id", ACTIVITY_WINDOW).put("cancelable", true).put("root", overlayNode));
            }
            for (Dialog dialog : windows()) {
                // Skip a window torn down while the list is being read.
                if (!dialog.isShowing()) {
                    continue;
                }
                try {
                    list.put(dialog.tvboxDescribe());
                } catch (Exception failed) {
                    // One failing window must not hide the others.
                    System.err.println("PLUGIN_WINDOW_ERROR " + failed);
                }
            }
            return list;
        });
        JSONArray opened;
        String copied;
        // Links and the copied text are handed out once: the read and the reset happen under one
        // lock so nothing recorded between them is lost.
        synchronized (PluginWindows.class) {
            opened = new JSONArray(links);
            links.clear();
            copied = clipboard;
            clipboard = null;
        }
        JSONObject state = new JSONObject().put("windows", windows).put("links", opened);
        // The clipboard key appears only when something was copied since the last poll.
        return copied == null ? state : state.put("clipboard", copied);
    }

    public static void handle(JSONObject event) throws Exception {
        // A missing window id becomes -1, which matches no dialog and is not the overlay id, so
        // the event is ignored.
        int id = event.optInt("window", -1);
        onMain(() -> {
            // Resolve the target window before applying the values.
            Dialog dialog = null;
            // No break: when ids repeat, the last matching dialog in display order wins.
            for (Dialog shown : windows()) {
                if (shown.tvboxWindowID == id) {
                    dialog = shown;
                }
            }
            // The overlay is a target only for id 0 and only while it holds a view.
            View overlay = id == ACTIVITY_WINDOW ? overlay() : null;
            if (dialog == null && overlay == null) {
                return null;
            }
            final Dialog window = dialog;
            // Dialogs take precedence; the overlay branch runs only when no dialog matched, so
            // overlay is non-null there.
            IntFunction<View> find = node -> window != null ? window.tvboxFind(node) : overlay.tvboxFind(node);
            JSONObject values = event.optJSONObject("values");
            if (values != null) {
                Iterator<String> keys = values.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Value keys are node ids as decimal strings; a key that is not a number makes
                    // parseInt throw and the whole event fail.
                    View view = find.apply(Integer.parseInt(key));
                    if (view != null) {
                        // Values are applied before the action below so a submit or click sees the
                        // new field contents.
                        view.tvboxSetValue(values.get(key));
                    }
                }
            }
            switch (event.optString("kind")) {
                case "click": {
                    View view = find.apply(event.optInt("view", -1));
                    // A disabled view ignores clicks, as it would for a real user, while submit is
                    // still delivered.
                    if (view != null && view.isEnabled()) {
                        view.tvboxActivate();
                    }
                    break;
                }
                case "submit": {
                    View view = find.apply(event.optInt("view", -1));
                    if (view != null) {
                        view.tvboxSubmit();
                    }
                    break;
                }
                case "item":
                    if (window instanceof AlertDialog alert) {
                        alert.tvboxItem(event.optInt("index", -1));
                    }
                    break;
                case "touch": {
                    // A touch at a coordinate relative to the view.
                    View view = find.apply(event.optInt("view", -1));
                    if (view != null && view.isEnabled()) {
                        // Missing coordinates default to 0.5, the centre of the view.
                        view.tvboxTouch((float) event.optDouble("x", 0.5), (float) event.optDouble("y", 0.5));
                    }
                    break;
                }
                case "back":
                    if (window != null) {
                        window.tvboxBack();
                    } else if (!overlayBack(overlay)) {
                        // No reachable back target: clear the overlay.
                        ((ViewGroup) overlay).removeAllViews();
                    }
                    break;
                case "close":
                    if (window != null) {
                        window.tvboxClose();
                    } else {
                        ((ViewGroup) overlay).removeAllViews();
                    }
                    break;
                default:
                    break;
            }
            return null;
        });
    }

    // The host overlay, or null when it holds no view.
    private static View overlay() {
        Activity activity = ActivityThread.currentActivityThread().hostActivity();
        View decor = activity == null ? null : activity.getWindow().peekDecorView();
        return decor instanceof ViewGroup group && group.getChildCount() > 0 ? decor : null;
    }

    // Route a back press to the overlay: the host window's back callback
    // when it takes it, a synthetic back key otherwise, first to the
    // focused view and then to the last child. Returns false when nothing
    // consumes it.
    private static boolean overlayBack(View root) {
        Activity activity = ActivityThread.currentActivityThread().hostActivity();
        if (activity != null && activity.getWindow().tvboxBackCallback()) {
            return true;
        }
        View focused = root.findFocus();
        View[] targets = new View[] {
                focused,
                root instanceof ViewGroup g && g.getChildCount() > 0 ? g.getChildAt(g.getChildCount() - 1) : null,
        };
        for (View target : targets) {
            if (target == null) {
                continue;
            }
            KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
            KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
            // Both halves of the press are always sent.
            if (target.dispatchKeyEvent(down) | target.dispatchKeyEvent(up)) {
                return true;
            }
        }
        return false;
    }

    // Close every plugin window and drop the host overlay; leaves the app as is
    // when nothing of the plugin is on screen.
    public static void closeAll() throws Exception {
        // Skips the main-thread round trip when nothing of the plugin is showing.
        if (!any()) {
            return;
        }
        onMain(() -> {
            // Iterates a copy, since closing a dialog removes it from the registry while the loop
            // runs.
            for (Dialog dialog : windows()) {
                dialog.tvboxClose();
            }
            View overlay = overlay();
            if (overlay instanceof ViewGroup group) {
                group.removeAllViews();
            }
            return null;
        });
    }

    // A color as #AARRGGBB.
    public static String hex(int color) {
        // The color's int bits are printed as eight hex digits, so opaque red 0xFFFF0000 becomes
        // #FFFF0000; alpha is always included.
        return String.format("#%08X", color);
    }

    // A bitmap as base64 PNG, cached per bitmap when keep is set.
    private static final Map<Bitmap, String> encoded =
            Collections.synchronizedMap(new WeakHashMap<>());

    public static String png(Bitmap bitmap, boolean keep) {
        if (keep) {
            String known = encoded.get(bitmap);
            if (known != null) {
                return known;
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        String text = Base64.getEncoder().encodeToString(bytes.toByteArray());
        if (keep) {
            encoded.put(bitmap, text);
        }
        return text;
    }

    // The visible text of a subtree.
    public static String textOf(View view) {
        StringBuilder out = new StringBuilder();
        collectText(view, out);
        return out.toString().trim();
    }

    private static void collectText(View view, StringBuilder out) {
        // A hidden or gone view hides its whole subtree, so its children are not visited.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView text) {
            CharSequence shown = text.getText();
            if (shown != null && shown.length() > 0) {
                if (out.length() > 0) {
                    // Two spaces separate the texts of different views; the trailing trim removes
                    // any edge spaces.
                    out.append("  ");
                }
                out.append(shown);
            }
        }
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), out);
            }
        }
    }

    // Whether a view class draws itself (overrides onDraw).
    public static boolean drawsItself(Class<?> type) {
        return overrides(type, "onDraw", Canvas.class);
    }

    // Whether a class or one of its non-framework superclasses declares
    // the method; a class that cannot be resolved is skipped.
    public static boolean overrides(Class<?> type, String name, Class<?>... parameters) {
        // The walk stops at the first framework class, so only plugin or app code counts as an
        // override.
        for (Class<?> c = type; c != null && !c.getName().startsWith("android."); c = c.getSuperclass()) {
            try {
                c.getDeclaredMethod(name, parameters);
                return true;
            } catch (NoSuchMethodException | NoClassDefFoundError ignored) {
            }
        }
        return false;
    }

    // A stock system string by resource id, "" for anything else.
    public static String systemString(int id) {
        switch (id) {
            case 17039360:
                return "Cancel";
            case 17039369:
                return "No";
            case 17039370:
                return "OK";
            case 17039379:
                return "Yes";
            case 17039361:
                return "Copy";
            case 17039371:
                return "Paste";
        }
        return "";
    }
}
