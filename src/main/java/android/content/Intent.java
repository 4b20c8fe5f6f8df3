package android.content;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/** An activity launch; the host only reads its data and shared text, as a link to open. */
public class Intent {
    public static final String ACTION_VIEW = "android.intent.action.VIEW";
    public static final String ACTION_SEND = "android.intent.action.SEND";
    public static final String EXTRA_TEXT = "android.intent.extra.TEXT";

    private String action;
    private Uri data;
    private final Map<String, String> extras = new HashMap<>();
    /**
     * Set only by createChooser; null for every other intent.
     */
    private Intent chooserTarget;

    public Intent() {
    }

    public Intent(String action) {
        this.action = action;
    }

    public Intent(String action, Uri data) {
        this.action = action;
        this.data = data;
    }

    /** The title is not shown: the host opens the target itself. */
    public static Intent createChooser(Intent target, CharSequence title) {
        // The chooser holds the target itself, not a copy, so later changes to the target show
        // through it.
        Intent chooser = new Intent("android.intent.action.CHOOSER");
        chooser.chooserTarget = target;
        return chooser;
    }

    /** The intent a chooser wraps; null for any other intent. */
    public Intent getChooserTarget() {
        return chooserTarget;
    }

    public Intent putExtra(String name, String value) {
        // A later value under the same name replaces the earlier one.
        extras.put(name, value);
        return this;
    }

    public String getStringExtra(String name) {
        // Null when the name was never put.
        return extras.get(name);
    }

    public String getDataString() {
        // Null when the intent has no data.
        return data == null ? null : data.toString();
    }
}
