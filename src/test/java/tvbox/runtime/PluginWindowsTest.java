/*
 * Checks how PluginWindows reports open plugin windows as JSON (via TestHost.windows) and feeds
 * host events back to them (via TestHost.send). Each test opens a dialog or decor view through
 * TestHost.show, reads the single listed window, then sends item, click, touch, back or close
 * events and checks what the plugin's listeners wrote to heard. After each test, closeAll must
 * leave the window list empty. The cases cover AlertDialog items, choices and buttons; custom view
 * trees with layout data; the order in which back is dispatched; and await waking when a dialog
 * opens.
 */
package tvbox.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static tvbox.runtime.TestHost.node;
import static tvbox.runtime.TestHost.send;
import static tvbox.runtime.TestHost.show;
import static tvbox.runtime.TestHost.windows;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PluginWindowsTest {
    /**
     * Shared context for every view and dialog built in these tests.
     */
    private final Application app = TestHost.app();
    /**
     * Listeners append here and the test thread reads; a copy-on-write list lets those be
     * different threads.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    @AfterEach
    void closeWindows() throws Exception {
        // A test that leaves a window open fails here, and the next test starts with no windows.
        PluginWindows.closeAll();
        assertEquals(0, windows().length());
    }

    /**
     * Fails unless exactly one window is listed, then returns it.
     */
    private static JSONObject onlyWindow() throws Exception {
        JSONArray windows = windows();
        assertEquals(1, windows.length());
        return windows.getJSONObject(0);
    }

    /**
     * Collects each item's checked flag in order; a single choice with checked index 2 gives
     * [false, false, true].
     */
    private static List<Boolean> checked(JSONObject window) {
        JSONArray items = window.getJSONArray("items");
        return java.util.stream.IntStream.range(0, items.length()).mapToObj(i -> items.getJSONObject(i).getBoolean("checked")).toList();
    }

    @Test
    void alertDialogsListTheirItemsChoicesAndButtons() throws Exception {
        CharSequence[] items = {"Mirror 1", "Mirror 2", "Mirror 3"};
        TextView header = new TextView(app);
        header.setText("Sources");
        // Items with no listener are reported as choice "plain". The custom title view becomes the
        // header with its text, and the neutral button is listed with role "neutral".
        show(() -> new AlertDialog.Builder(app).setCustomTitle(header).setItems(items, null)
                .setNeutralButton("Later", null).show());
        JSONObject plain = onlyWindow();
        assertEquals("plain", plain.getString("choice"));
        assertEquals("Mirror 2", plain.getJSONArray("items").getJSONObject(1).getString("text"));
        assertEquals("Sources", plain.getJSONObject("header").getString("text"));
        assertEquals("neutral", plain.getJSONArray("buttons").getJSONObject(0).getString("role"));
        // Closes between cases so that onlyWindow sees exactly one window.
        PluginWindows.closeAll();

        show(() -> new AlertDialog.Builder(app).setSingleChoiceItems(items, 2, null).show());
        assertEquals(List.of(false, false, true), checked(onlyWindow()));
        PluginWindows.closeAll();

        // Multi choice copies its flags from the boolean array. With no buttons set, the buttons
        // key is absent rather than an empty array.
        show(() -> new AlertDialog.Builder(app).setMultiChoiceItems(items, new boolean[] {true, false, true}, null).show());
        JSONObject multi = onlyWindow();
        assertEquals("multi", multi.getString("choice"));
        assertEquals(List.of(true, false, true), checked(multi));
        assertFalse(multi.has("buttons"));
    }

    @Test
    void eventsReachTheDialogsListeners() throws Exception {
        // Records the which value, so item and button clicks can be told apart.
        DialogInterface.OnClickListener record = (dialog, which) -> heard.add("click " + which);
        show(() -> new AlertDialog.Builder(app).setItems(new CharSequence[] {"a", "b"}, record).show());
        // An item event with index 1 calls the listener with which = 1 and dismisses the dialog,
        // which is why the list is empty afterwards.
        send(onlyWindow().getInt("id"), "item", "index", 1);
        assertEquals(List.of("click 1"), heard);
        assertEquals(0, windows().length());

        show(() -> new AlertDialog.Builder(app).setMessage("Delete?").setPositiveButton("Yes", record)
                .setOnDismissListener(dialog -> heard.add("dismissed")).show());
        JSONObject confirm = onlyWindow();
        // The click targets the button's id from the buttons list. The listener hears
        // BUTTON_POSITIVE first, and the dismiss listener runs after it.
        send(confirm.getInt("id"), "click", "view", confirm.getJSONArray("buttons").getJSONObject(0).getInt("id"));
        assertEquals(List.of("click 1", "click " + DialogInterface.BUTTON_POSITIVE, "dismissed"), heard);

        show(() -> new AlertDialog.Builder(app).setMessage("Wait").setOnCancelListener(dialog -> heard.add("cancelled")).show());
        // Back on a dialog cancels it, so the cancel listener runs and the window leaves the list.
        send(onlyWindow().getInt("id"), "back");
        assertEquals("cancelled", heard.get(heard.size() - 1));
        assertEquals(0, windows().length());

        show(() -> new AlertDialog.Builder(app).setMessage("Gone").setOnCancelListener(dialog -> heard.add("closed")).show());
        // A close event also reaches the cancel listener.
        send(onlyWindow().getInt("id"), "close");
        assertEquals("closed", heard.get(heard.size() - 1));
    }

    @Test
    void customContentShowsItsTreeAndTakesClicksAndTouches() throws Exception {
        LinearLayout content = new LinearLayout(app);
        content.setOrientation(LinearLayout.VERTICAL);
        TextView hidden = new TextView(app);
        hidden.setVisibility(View.GONE);
        Button play = new Button(app);
        play.setText("Play");
        play.setOnClickListener(view -> heard.add("play"));
        // Records each touch's action and coordinates, and consumes the event.
        View pad = new View(app) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                heard.add(event.getAction() + " " + event.getX() + "," + event.getY());
                return true;
            }
        };
        // Plain params are converted to the group's own; a view without params gets the defaults.
        pad.setLayoutParams(new ViewGroup.LayoutParams(200, 100));
        // The hidden view is GONE, so it is left out of the reported tree.
        content.addView(hidden);
        content.addView(play);
        content.addView(pad);
        Dialog dialog = new Dialog(app);
        dialog.setContentView(content);
        show(dialog::show);

        // The root reports axis "v" for the vertical layout and lists only the two visible
        // children. The button fills the width, and the pad's reported width is checked against a
        // fixed value.
        JSONObject window = onlyWindow();
        JSONObject root = window.getJSONObject("root");
        assertEquals("v", root.getString("axis"));
        JSONArray children = root.getJSONArray("children");
        assertEquals(2, children.length());
        assertTrue(children.getJSONObject(0).getBoolean("fillWidth"));
        assertEquals(100, children.getJSONObject(1).getInt("width"));
        // Adding the pad swapped its plain params for the layout's own type.
        assertTrue(content.getChildAt(2).getLayoutParams() instanceof LinearLayout.LayoutParams);

        // A click addressed by tvboxNodeID runs the button's OnClickListener.
        send(window.getInt("id"), "click", "view", play.tvboxNodeID);
        // x and y are fractions of the pad's size, so 0.25 × 200 = 50 and 1 × 100 = 100. The pad
        // receives DOWN (0), MOVE (2), then UP (1) at that point.
        send(window.getInt("id"), "touch", "view", pad.tvboxNodeID, "x", 0.25, "y", 1);
        assertEquals(List.of("play", "0 50.0,100.0", "2 50.0,100.0", "1 50.0,100.0"), heard);
        // node finds the button by its id in the reported tree.
        assertNotNull(node(root, play.tvboxNodeID));
    }

    @Test
    void backOnTheOverlayGoesToCallbackThenKeyListenerThenClears() throws Exception {
        // Views added straight to the activity's decor show up as the overlay window with id 0.
        ViewGroup decor = (ViewGroup) PluginWindows.activity().getWindow().getDecorView();
        TextView panel = new TextView(app);
        panel.setText("Now playing");
        show(() -> decor.addView(panel));
        JSONObject overlay = onlyWindow();
        assertEquals(0, overlay.getInt("id"));
        assertEquals("Now playing", overlay.getJSONObject("root").getJSONArray("children").getJSONObject(0).getString("text"));

        OnBackInvokedDispatcher dispatcher = PluginWindows.activity().getWindow().getOnBackInvokedDispatcher();
        android.window.OnBackInvokedCallback callback = () -> heard.add("callback");
        // While a back callback is registered, back goes to it rather than to a key listener.
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
        send(0, "back");
        dispatcher.unregisterOnBackInvokedCallback(callback);
        // Once the callback is gone, back reaches the key listener as KEYCODE_BACK (4), first down
        // (0) and then up (1). The listener returns add's true, so it consumes the event and the
        // overlay stays.
        panel.setOnKeyListener((view, code, event) -> heard.add("key " + code + " " + event.getAction()));
        send(0, "back");
        assertEquals(List.of("callback", "key 4 0", "key 4 1"), heard);
        assertEquals(1, windows().length());

        // With neither a callback nor a key listener, back clears the overlay and no window
        // remains.
        panel.setOnKeyListener(null);
        send(0, "back");
        assertEquals(0, windows().length());
    }

    @Test
    void backCallbacksByPriorityThenLatest() throws Exception {
        Dialog dialog = new Dialog(app);
        OnBackInvokedDispatcher dispatcher = dialog.getWindow().getOnBackInvokedDispatcher();
        // An observer-priority callback alone does not count as handling back, so
        // tvboxBackCallback reports false.
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_SYSTEM_NAVIGATION_OBSERVER, () -> heard.add("observer"));
        assertFalse(dialog.getWindow().tvboxBackCallback());
        // Overlay priority ranks above default, and between equal priorities the latest
        // registration wins. Only "latest overlay" runs, and the dialog stays shown because a
        // callback took the back event.
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_OVERLAY, () -> heard.add("overlay"));
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> heard.add("default"));
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_OVERLAY, () -> heard.add("latest overlay"));
        show(dialog::show);
        // tvboxWindowID addresses this dialog's window.
        send(dialog.tvboxWindowID, "back");
        assertEquals(List.of("latest overlay"), heard);
        assertTrue(dialog.isShowing());
    }

    @Test
    void awaitReturnsWhenADialogOpens() throws Exception {
        long start = System.nanoTime();
        // A background thread shows a dialog through onMain after 200 ms. await(5000) should
        // return once that dialog opens, so the wait lands between 200 ms and 2 s rather than the
        // full timeout.
        new Thread(() -> {
            try {
                Thread.sleep(200);
                PluginWindows.onMain(() -> new AlertDialog.Builder(app).setMessage("Late").show());
            } catch (Exception ignored) {
            }
        }).start();
        PluginWindows.await(5000);
        long waited = (System.nanoTime() - start) / 1_000_000;
        assertTrue(waited >= 200 && waited < 2000, "waited " + waited);
        // A message-only dialog reports its message and has no root view tree.
        assertEquals("Late", onlyWindow().getString("message"));
        assertNull(onlyWindow().optJSONObject("root"));
    }

}
