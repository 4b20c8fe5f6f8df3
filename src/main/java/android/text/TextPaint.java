/*
 * A Paint subtype that adds no members of its own.
 */
package android.text;

import android.graphics.Paint;

public class TextPaint extends Paint {
}
