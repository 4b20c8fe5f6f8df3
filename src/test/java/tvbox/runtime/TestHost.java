package tvbox.runtime;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.github.ralmelia.spider.Init;

import org.json.JSONArray;
import org.json.JSONObject;

/** Plays the host app in tests: makes the Application, runs plugin UI work and sends events. */
public final class TestHost {
    private TestHost() {
    }

    public static Application app() {
        // Created once and reused by later calls.
        if (Init.application == null) Init.application = new Application("tvbox.test");
        return Init.application;
    }

    /** Runs plugin UI work from this worker thread through the main looper, then waits for a window. */
    public static void show(Runnable work) throws Exception {
        // Makes sure the Application exists before the posted work runs.
        app();
        new Handler(Looper.getMainLooper()).post(work);
        PluginWindows.await(2000);
    }

    public static JSONArray windows() throws Exception {
        return PluginWindows.state().getJSONArray("windows");
    }

    /** The node with this id in a window's view tree, or null. */
    public static JSONObject node(JSONObject tree, int id) {
        // A node counts only if it also has a type; a node without an id reads as -1.
        if (tree.optInt("id", -1) == id && tree.has("type")) return tree;
        JSONArray children = tree.optJSONArray("children");
        for (int i = 0; children != null && i < children.length(); i++) {
            JSONObject found = node(children.getJSONObject(i), id);
            if (found != null) return found;
        }
        return null;
    }

    /** Sends the web interface's event: key, value pairs after the window id and kind. */
    public static void send(int window, String kind, Object... pairs) throws Exception {
        JSONObject event = new JSONObject().put("window", window).put("kind", kind);
        // Pairs must alternate String key and value: an odd count throws
        // ArrayIndexOutOfBoundsException and a non-String key throws ClassCastException.
        for (int i = 0; i < pairs.length; i += 2) event.put((String) pairs[i], pairs[i + 1]);
        PluginWindows.handle(event);
    }
}
