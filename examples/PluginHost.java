/*
 * Runs the runtime from the command line. It sets the process's Application, posts a single-choice
 * dialog to the main looper, waits with PluginWindows.await, and prints the window state as JSON.
 * It then answers the first window as the web interface would, selecting an item and clicking a
 * button, and prints the state again. With arguments, the first is a jar and the rest are spider
 * names, passed to ConvertAhead with a new temporary cache directory.
 */
import android.app.AlertDialog;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;

import com.github.ralmelia.spider.Init;

import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

import tvbox.runtime.ConvertAhead;
import tvbox.runtime.PluginWindows;

/**
 * Plays the host app's part: it shows a plugin dialog, prints the windows its web interface would
 * draw, sends the user's choice back, and converts a plugin jar when one is given.
 */
public class PluginHost {
    public static void main(String[] args) throws Exception {
        // Must be set before the posted dialog is built, because the builder takes
        // Init.application as its context.
        Init.application = new Application("tvbox.example");

        // A plugin shows its dialog on the main looper.
        new Handler(Looper.getMainLooper()).post(() -> new AlertDialog.Builder(Init.application)
                .setTitle("Quality")
                .setSingleChoiceItems(new CharSequence[] {"480p", "720p", "1080p"}, 0, null)
                .setPositiveButton(17039370, (dialog, which) -> {
                    ListView list = ((AlertDialog) dialog).getListView();
                    System.out.println("positive: " + list.getItemAtPosition(list.getCheckedItemPosition()));
                })
                .setNegativeButton(17039360, null)
                .show());
        // post only queues the work and returns at once, so the dialog exists only after the
        // looper thread has run it.
        PluginWindows.await(2000);
        JSONObject state = PluginWindows.state();
        System.out.println(state.toString(2));

        // Assumes the dialog is the first listed window; org.json throws JSONException if
        // "windows" or its first entry is absent.
        JSONObject window = state.getJSONArray("windows").getJSONObject(0);
        int id = window.getInt("id");
        JSONArray buttons = window.getJSONArray("buttons");
        // Sent before the click so the positive listener reads this choice; index 1 of the three
        // items is "720p".
        PluginWindows.handle(new JSONObject().put("window", id).put("kind", "item").put("index", 1));
        PluginWindows.handle(new JSONObject().put("window", id).put("kind", "click")
                .put("view", buttons.getJSONObject(0).getInt("id")));
        System.out.println(PluginWindows.state().toString(2));

        // The first argument is the jar and the rest are spiders; subList(1, length) is empty when
        // only the jar is given.
        if (args.length > 0) {
            JSONObject request = new JSONObject()
                    .put("jar", args[0])
                    .put("conversionCache", Files.createTempDirectory("convert-ahead").toString())
                    .put("spiders", new JSONArray(Arrays.asList(args).subList(1, args.length)));
            System.out.println(ConvertAhead.run(request, () -> false).toString(2));
        }
    }
}
