/*
 * A Button is a TextView that adds nothing beyond its constructor.
 */
package android.widget;

import android.content.Context;

public class Button extends TextView {
    public Button(Context context) {
        super(context);
    }
}
