/*
 * Editor constants; IME_MASK_ACTION, 0xff, keeps the low eight bits of a value.
 */
package android.view.inputmethod;

public class EditorInfo {
    public static final int IME_MASK_ACTION = 0xff;
    public static final int IME_NULL = 0;
    public static final int IME_ACTION_DONE = 6;
}
