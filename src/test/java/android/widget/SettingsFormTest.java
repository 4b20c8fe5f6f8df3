/*
 * Drives a settings form end to end. Views are built and shown in a dialog, and their host nodes
 * are checked through TestHost.node. Host events sent with TestHost.send are then applied back to
 * the views and their listeners. Listener calls are logged in heard, so the tests can check what
 * fired, and in what order, after a submit or a click. Two smaller tests cover an EditText's
 * Editable edits and how a host-set switch value counts as a click.
 */
package android.widget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static tvbox.runtime.TestHost.node;
import static tvbox.runtime.TestHost.send;

import android.app.Application;
import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.EditorInfo;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import tvbox.runtime.PluginWindows;
import tvbox.runtime.TestHost;

class SettingsFormTest {
    private final Application app = TestHost.app();
    /**
     * The listeners log each call here in order, and the assertions compare slices of this list.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    @AfterEach
    void closeWindows() throws Exception {
        PluginWindows.closeAll();
    }

    @Test
    void formShowsItsFieldsAndTakesTheUsersValues() throws Exception {
        LinearLayout form = new LinearLayout(app);
        form.setOrientation(LinearLayout.VERTICAL);
        TextView label = new TextView(app);
        label.setText("Account");
        EditText name = new EditText(app);
        name.setHint("User name");
        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                heard.add("text " + s);
            }
        });
        name.setOnEditorActionListener((view, action, event) -> heard.add("action " + action));
        Switch hd = new Switch(app);
        hd.setOnCheckedChangeListener((button, checked) -> heard.add("hd " + checked));
        RadioGroup servers = new RadioGroup(app);
        RadioButton[] radios = new RadioButton[3];
        for (int i = 0; i < 3; i++) {
            radios[i] = new RadioButton(app);
            radios[i].setText("Server " + i);
            servers.addView(radios[i]);
        }
        // Radio 0 is checked before the group listener is attached, so that initial check is never
        // logged.
        radios[0].setChecked(true);
        servers.setOnCheckedChangeListener((group, id) -> heard.add("server " + id));
        SeekBar volume = new SeekBar(app);
        volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                heard.add("volume " + progress + " " + fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        ProgressBar loading = new ProgressBar(app);
        loading.setProgress(30);
        // The form stacks the label, field, switch, radio group, seek bar and progress bar
        // vertically. The scroll view around the form becomes the dialog's root node.
        for (android.view.View view : List.of(label, name, hd, servers, volume, loading)) form.addView(view);
        ScrollView scroll = new ScrollView(app);
        scroll.addView(form);
        Dialog dialog = new Dialog(app);
        dialog.setContentView(scroll);
        TestHost.show(dialog::show);

        // TestHost.node finds a view's node by its tvboxNodeID anywhere under this root.
        JSONObject root = TestHost.windows().getJSONObject(0).getJSONObject("root");
        assertEquals("scroll", root.getString("type"));
        assertEquals("Account", node(root, label.tvboxNodeID).getString("text"));
        JSONObject field = node(root, name.tvboxNodeID);
        assertEquals("input", field.getString("type"));
        assertEquals("User name", field.getString("hint"));
        assertTrue(field.getBoolean("submits"));
        assertEquals("switch", node(root, hd.tvboxNodeID).getString("type"));
        // The switch was never toggled, so it is reported unchecked.
        assertFalse(node(root, hd.tvboxNodeID).getBoolean("checked"));
        assertEquals("radios", node(root, servers.tvboxNodeID).getString("type"));
        assertEquals("radio", node(root, radios[0].tvboxNodeID).getString("type"));
        assertTrue(node(root, radios[0].tvboxNodeID).getBoolean("checked"));
        // The seek bar is expected to report a step of 5, alongside its progress.
        assertEquals(5, node(root, volume.tvboxNodeID).getInt("step"));
        assertEquals(30, node(root, loading.tvboxNodeID).getInt("progress"));

        int window = dialog.tvboxWindowID;
        // A single submit from the field carries values for the field, the switch and the seek
        // bar, keyed by node id as a string. The window is named by the dialog's tvboxWindowID.
        send(window, "submit", "view", name.tvboxNodeID, "values", new JSONObject()
                .put(String.valueOf(name.tvboxNodeID), "alice")
                .put(String.valueOf(hd.tvboxNodeID), true)
                .put(String.valueOf(volume.tvboxNodeID), 40));
        // Values are applied in no set order, all before the submit.
        assertEquals(Set.of("text alice", "hd true", "volume 40 true"), Set.copyOf(heard.subList(0, 3)));
        // After the three value callbacks, the submit reaches the field's editor action listener
        // as IME_ACTION_DONE.
        assertEquals(List.of("action " + EditorInfo.IME_ACTION_DONE), heard.subList(3, heard.size()));
        // Reading the windows again shows the tree rebuilt with the applied values.
        root = TestHost.windows().getJSONObject(0).getJSONObject("root");
        assertEquals("alice", node(root, name.tvboxNodeID).getString("text"));
        assertTrue(node(root, hd.tvboxNodeID).getBoolean("checked"));
        // The volume callback saw fromUser true, since the value came from the host.
        assertEquals(40, node(root, volume.tvboxNodeID).getInt("progress"));

        heard.clear();
        // The second click on the already checked radio changes nothing, so the group listener
        // hears exactly one event, carrying radio 2's id.
        send(window, "click", "view", radios[2].tvboxNodeID);
        send(window, "click", "view", radios[2].tvboxNodeID);
        assertEquals(List.of("server " + radios[2].getId()), heard);
        // Checking radio 2 unchecks radio 0, the one checked earlier in the group.
        assertEquals(List.of(false, false, true), List.of(radios[0].isChecked(), radios[1].isChecked(), radios[2].isChecked()));
        assertEquals(radios[2].getId(), servers.getCheckedRadioButtonId());
    }

    @Test
    void editableFromAFieldEditsLikeAndroids() {
        EditText field = new EditText(app);
        field.setText("hello");
        Editable text = field.getText();
        // Traced step by step: "hello world", then ">> hello world", then replacing chars 3 to 8
        // gives ">> HELLO world", dropping the first 3 gives "HELLO world", and appending '!'
        // gives 12 chars.
        text.append(" world").insert(0, ">> ").replace(3, 8, "HELLO").delete(0, 3).append('!');
        assertEquals("HELLO world!", text.toString());
        assertEquals(12, text.length());
    }

    @Test
    void switchValueActsAsAClickAndOnlyOnChange() {
        Switch toggle = new Switch(app);
        toggle.setOnClickListener(view -> heard.add("click"));
        // The switch starts unchecked, so setting false is no change and fires nothing; setting
        // true flips it and fires the first click.
        toggle.tvboxSetValue(false);
        toggle.tvboxSetValue(true);
        // A real click toggles the switch back to unchecked and fires the second click.
        toggle.performClick();
        assertEquals(List.of("click", "click"), heard);
        assertFalse(toggle.isChecked());
    }
}
