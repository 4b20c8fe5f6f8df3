package android.content;

import tvbox.runtime.PluginWindows;

/** The process's clipboard; copied text is handed to the host with the next window state. */
public class ClipboardManager extends android.text.ClipboardManager {
    private CharSequence text;

    @Override
    public boolean hasText() {
        // Empty text counts as no text.
        return text != null && text.length() > 0;
    }

    @Override
    public CharSequence getText() {
        return text;
    }

    @Override
    public void setText(CharSequence text) {
        this.text = text;
        // Clearing with null is reported to the host too, as null.
        PluginWindows.copied(text == null ? null : text.toString());
    }
}
