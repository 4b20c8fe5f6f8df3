package android.widget;

import android.content.Context;
import android.text.Editable;

import org.json.JSONException;
import org.json.JSONObject;

/** A text field that the web interface fills. */
public class EditText extends TextView {

    public EditText(Context context) {
        super(context);
    }

    @Override
    public Editable getText() {
        return editable();
    }

    /** The user's text replaces the field's, so watchers see the change. */
    @Override
    public void tvboxSetValue(Object value) {
        // Numbers become their text and a null value becomes the text "null".
        replaceText(String.valueOf(value));
    }

    @Override
    protected void tvboxDescribe(JSONObject out) throws JSONException {
        super.tvboxDescribe(out);
        // Written after the superclass, so this type replaces any it set.
        out.put("type", "input");
        // A field with an editor action submits; the web interface then sends a submit event.
        if (tvboxSubmits()) out.put("submits", true);
    }
}
