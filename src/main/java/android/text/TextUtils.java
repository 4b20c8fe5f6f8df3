/*
 * Holds the ellipsizing positions for text too long to fit.
 */
package android.text;

public class TextUtils {
    public enum TruncateAt { START, MIDDLE, END, MARQUEE, END_SMALL }
}
