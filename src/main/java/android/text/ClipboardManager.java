/*
 * Abstract text clipboard; subclasses supply the storage behind checking, reading and replacing
 * the text.
 */
package android.text;

public abstract class ClipboardManager {
    public abstract boolean hasText();

    public abstract CharSequence getText();

    public abstract void setText(CharSequence text);
}
