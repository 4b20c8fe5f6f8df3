/*
 * A ViewGroup subclass whose only code passes the context to the ViewGroup constructor.
 */
package android.widget;

import android.content.Context;
import android.view.ViewGroup;

/** Stacks its children. */
public class FrameLayout extends ViewGroup {
    public FrameLayout(Context context) {
        super(context);
    }
}
