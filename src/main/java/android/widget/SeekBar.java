/*
 * Slider built on AbsSeekBar that forwards every real progress change to its listener and takes
 * numeric values from tvboxSetValue as changes made by the user.
 */
package android.widget;

import android.content.Context;
import android.util.AttributeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class SeekBar extends AbsSeekBar {

    public interface OnSeekBarChangeListener {
        void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser);
        void onStartTrackingTouch(SeekBar seekBar);
        void onStopTrackingTouch(SeekBar seekBar);
    }

    private OnSeekBarChangeListener listener;

    public SeekBar(Context context) { super(context); }
    public SeekBar(Context context, AttributeSet attrs) { super(context); }
    public SeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context);
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    @Override
    void onProgressRefresh(boolean fromUser) {
        // getProgress reports 0 while indeterminate, so the listener then sees 0 rather than the
        // stored value.
        if (listener != null) listener.onProgressChanged(this, getProgress(), fromUser);
    }

    @Override
    public void tvboxSetValue(Object value) {
        // Non-numbers are ignored; a Number is truncated by intValue, so 42.9 becomes 42 before
        // clamping. Start and stop tracking fire even when the clamped value is unchanged and no
        // progress callback happens.
        if (value instanceof Number) {
            if (listener != null) listener.onStartTrackingTouch(this);
            tvboxProgress(((Number) value).intValue(), true);
            if (listener != null) listener.onStopTrackingTouch(this);
        }
    }

    @Override
    protected void tvboxDescribe(JSONObject out) throws JSONException {
        super.tvboxDescribe(out);
        out.put("type", "slider").put("step", getKeyProgressIncrement());
    }
}
