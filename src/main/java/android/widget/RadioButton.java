package android.widget;

import android.content.Context;

/** A compound button that a click only checks; inside a RadioGroup, checking it unchecks the others. */
public class RadioButton extends CompoundButton {

    public RadioButton(Context context) {
        super(context);
    }

    @Override
    public void setChecked(boolean checked) {
        // Computed before the change, since afterwards isChecked is already true.
        boolean checking = checked && !isChecked();
        super.setChecked(checked);
        // Only a change to checked notifies the group; unchecking never does.
        if (checking && getParent() instanceof RadioGroup group) group.tvboxChecked(this);
    }

    @Override
    public void toggle() {
        // A checked radio stays checked on click; only its group unchecks it.
        if (!isChecked()) super.toggle();
    }

    @Override
    protected String tvboxKind() {
        return "radio";
    }
}
