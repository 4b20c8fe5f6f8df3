package android.widget;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/** A button with a checked state that a click flips. */
public abstract class CompoundButton extends Button {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(CompoundButton buttonView, boolean isChecked);
    }

    private boolean checked;
    private OnCheckedChangeListener checkedListener;

    public CompoundButton(Context context) {
        super(context);
    }

    public boolean isChecked() {
        return checked;
    }

    /** The listener hears only real changes. */
    public void setChecked(boolean checked) {
        // Also ends the recursion when a listener sets the same value again.
        if (this.checked == checked) return;
        this.checked = checked;
        if (checkedListener != null) checkedListener.onCheckedChanged(this, checked);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        checkedListener = listener;
    }

    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public boolean performClick() {
        // The state flips before the superclass's click handling, so anything it runs sees the new
        // state.
        toggle();
        super.performClick();
        // Reports the click as handled whatever the superclass returned.
        return true;
    }

    @Override
    protected boolean tvboxChecked() {
        return checked;
    }

    /** What the web interface shows: a checkbox unless a subclass says otherwise. */
    protected String tvboxKind() {
        return "checkbox";
    }

    /** A value that differs from the state is a click, as the user would make it. */
    @Override
    public void tvboxSetValue(Object value) {
        // Values that are not Boolean are ignored; an equal Boolean does nothing.
        if (value instanceof Boolean wanted && wanted != checked) performClick();
    }

    @Override
    protected void tvboxDescribe(JSONObject out) throws JSONException {
        // The keys below are written after the superclass's, so they replace any it wrote under
        // the same names.
        super.tvboxDescribe(out);
        out.put("type", tvboxKind()).put("checked", checked);
    }
}
