/*
 * A CompoundButton whose appearance setters accept and discard their values; it differs from its
 * parent in reporting the kind switch.
 */
package android.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class Switch extends CompoundButton {

    /**
     * Attributes and style are not read; each constructor just passes the context on.
     */
    public Switch(Context context) { super(context); }
    public Switch(Context context, AttributeSet attrs) { super(context); }
    public Switch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context);
    }

    public void setShowText(boolean showText) { }
    public void setTextOn(CharSequence textOn) { }
    public void setTextOff(CharSequence textOff) { }
    public void setThumbDrawable(Drawable thumb) { }
    public void setTrackDrawable(Drawable track) { }
    public void setThumbTintList(ColorStateList tint) { }
    public void setTrackTintList(ColorStateList tint) { }
    public void setSwitchMinWidth(int pixels) { }
    public void setSwitchPadding(int pixels) { }

    @Override protected String tvboxKind() { return "switch"; }
}
