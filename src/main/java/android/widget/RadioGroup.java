/*
 * Tracks which RadioButton child is checked by its id and tells the listener only when that id
 * changes. Selection arrives through check(id), clearCheck() or the adding of an already checked
 * button, and tvboxChecked unchecks the other direct RadioButton children before recording the new
 * id. The group starts vertical and describes itself with type radios.
 */
package android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

public class RadioGroup extends LinearLayout {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(RadioGroup group, int checkedId);
    }

    private int checkedId = NO_ID;
    private OnCheckedChangeListener listener;

    public RadioGroup(Context context) {
        super(context);
        super.setOrientation(VERTICAL);
    }

    public RadioGroup(Context context, AttributeSet attrs) {
        this(context);
    }

    public int getCheckedRadioButtonId() { return checkedId; }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    public void check(int id) {
        if (id == NO_ID) {
            clearCheck();
            return;
        }
        if (id == checkedId) return;
        View view = findViewById(id);
        // Only a RadioButton that is a direct child is checked through setChecked, and this branch
        // does not itself record the id. For any other id, whether found or not, the id is
        // recorded and reported with no button touched.
        if (view instanceof RadioButton && view.getParent() == this) {
            ((RadioButton) view).setChecked(true);
        } else {
            changed(id);
        }
    }

    public void clearCheck() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof RadioButton) ((RadioButton) child).setChecked(false);
        }
        changed(NO_ID);
    }

    @Override
    protected void onViewAdded(View child) {
        if (child instanceof RadioButton) {
            RadioButton button = (RadioButton) child;
            // A button without an id gets a generated one so checkedId can name it; a button added
            // already checked wins over those checked earlier.
            if (button.getId() == NO_ID) button.setId(generateViewId());
            if (button.isChecked()) tvboxChecked(button);
        }
    }

    void tvboxChecked(RadioButton selected) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof RadioButton && child != selected) {
                ((RadioButton) child).setChecked(false);
            }
        }
        changed(selected.getId());
    }

    private void changed(int id) {
        // Repeated ids are dropped, so the listener hears each change once; clearCheck() with
        // nothing checked calls nothing.
        if (checkedId == id) return;
        checkedId = id;
        if (listener != null) listener.onCheckedChanged(this, id);
    }

    @Override
    protected void tvboxDescribe(JSONObject out) throws JSONException {
        super.tvboxDescribe(out);
        out.put("type", "radios");
    }
}
