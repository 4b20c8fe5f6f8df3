/*
 * Exercises the Android classes a plugin sees through the runtime's application: stock dialog
 * button texts, the main looper's timed runs, links and clipboard text handed to the host, system
 * services by name, a MediaDrm device id, and text colour and size as reported in a view's host
 * node. Host-facing results are read back through TestHost.windows() and PluginWindows.state().
 * Reading the state hands over what was queued, so each value is seen once. Windows are closed
 * after every test so the next test starts from an empty list.
 */
package android.app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.media.MediaDrm;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import tvbox.runtime.PluginWindows;
import tvbox.runtime.TestHost;

class ApplicationTest {
    /**
     * The application from TestHost is the context for every view, dialog and service used below.
     */
    private final Application app = TestHost.app();

    @AfterEach
    void closeWindows() throws Exception {
        // Closing all plugin windows after each test means the next test's first window sits at
        // index 0, with no state left over.
        PluginWindows.closeAll();
    }

    @Test
    void stockButtonTextComesFromTheApplicationsResources() throws Exception {
        // The two numeric ids are stock button texts looked up through the application's
        // resources; the assertions below fix what they resolve to.
        TestHost.show(() -> new AlertDialog.Builder(app).setTitle("Play").setPositiveButton(17039370, null)
                .setNegativeButton(17039361, null).show());
        // Buttons are listed positive first and negative second, so index 0 holds the positive
        // button's text.
        JSONArray buttons = TestHost.windows().getJSONObject(0).getJSONArray("buttons");
        assertEquals("OK", buttons.getJSONObject(0).getString("text"));
        assertEquals("Copy", buttons.getJSONObject(1).getString("text"));
    }

    @Test
    void mainLooperRunsByDueTimeAndDropsRemovedRuns() throws Exception {
        Handler handler = new Handler(Looper.getMainLooper());
        List<String> ran = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        Runnable removed = () -> ran.add("removed");
        // The runs are posted out of order on purpose: delays of 200, 50 and 100 ms, then an
        // immediate post. The run order therefore has to come from due times and not from posting
        // order.
        handler.postDelayed(() -> { ran.add("late"); done.countDown(); }, 200);
        handler.postDelayed(() -> ran.add("early"), 50);
        handler.postDelayed(removed, 100);
        handler.post(() -> ran.add("now " + Looper.getMainLooper().isCurrentThread()));
        // Removing the runnable before its 100 ms delay passes means it never runs, so "removed"
        // never appears in the list.
        handler.removeCallbacks(removed);
        // Only the 200 ms run counts down, so once the latch opens every earlier run has already
        // had its turn; the wait is capped at two seconds.
        done.await(2, TimeUnit.SECONDS);
        // The immediate post runs first, on the main looper's own thread, which is why it logs
        // "now true".
        assertEquals(List.of("now true", "early", "late"), ran);
    }

    @Test
    void sharedLinkReachesTheHostOnce() throws Exception {
        String url = "https://example.org/video/1";
        app.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, url), null));
        // Reading the state hands over the queued links, so a second read right after finds the
        // list empty.
        assertEquals(List.of(url), PluginWindows.state().getJSONArray("links").toList());
        assertEquals(0, PluginWindows.state().getJSONArray("links").length());
        // The data URI wins over shared text.
        app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("magnet:?xt=1")).putExtra(Intent.EXTRA_TEXT, url), null);
        // Only the data URI is queued, not the shared text as well.
        assertEquals(List.of("magnet:?xt=1"), PluginWindows.state().getJSONArray("links").toList());
    }

    @Test
    void copiedTextShowsInOneStateOnly() throws Exception {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService("clipboard");
        clipboard.setText("copied code");
        // The clipboard entry is handed over with the state read, just like links, while the
        // clipboard manager itself keeps the text.
        assertEquals("copied code", PluginWindows.state().getString("clipboard"));
        assertFalse(PluginWindows.state().has("clipboard"));
        assertEquals("copied code", clipboard.getText());
    }

    @Test
    void systemServicesByName() {
        // Services are looked up by string name. "connectivity" reports an active Wi-Fi network,
        // while "window" yields null.
        assertEquals(ConnectivityManager.TYPE_WIFI,
                ((ConnectivityManager) app.getSystemService("connectivity")).getActiveNetworkInfo().getType());
        assertNull(app.getSystemService("window"));
    }

    @Test
    void deviceIdIsStable() throws Exception {
        UUID widevine = new UUID(0xedef8ba979d64aceL, 0xa3c827dcd51d21edL);
        // Two separate MediaDrm objects for the same scheme must return the same 32 bytes, so the
        // id does not change from one object to the next.
        byte[] first = new MediaDrm(widevine).getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
        assertEquals(32, first.length);
        assertArrayEquals(first, new MediaDrm(widevine).getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID));
        assertFalse(java.util.Arrays.equals(new byte[32], first));
    }

    @Test
    void textColorFollowsTheFirstMatchingStateSpec() throws Exception {
        int disabled = 0xFF777777, normal = 0xFF112233;
        TextView text = new TextView(app);
        // -16842910 is "not enabled"; the empty spec matches anything.
        text.setTextColor(new ColorStateList(new int[][] {{-16842910}, {}}, new int[] {disabled, normal}));
        // While the view is enabled the first spec does not match, so the empty spec's normal
        // colour applies.
        assertEquals(normal, text.getCurrentTextColor());
        text.setEnabled(false);
        // Disabling the view makes the first spec match; the host node carries that colour as an
        // #AARRGGBB string.
        assertEquals("#FF777777", text.tvboxNode().getString("color"));
        // The list's default colour stays the normal one, whatever state the view is in.
        assertEquals(normal, text.getTextColors().getDefaultColor());
        // 14 sp at the TV's scaled density 2 is 28 px, reported back as 14 sp.
        text.setTextSize(14);
        assertEquals(28f, text.getTextSize());
        assertEquals(14.0, text.tvboxNode().getDouble("size"));
    }
}
