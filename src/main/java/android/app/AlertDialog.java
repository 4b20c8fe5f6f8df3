/*
 * Builds alert dialogs that describe themselves as JSON instead of laying out their own views. The
 * Builder collects the title, message, views, list items, choice mode and up to three buttons, and
 * create copies them into a new AlertDialog. When the dialog is created, onCreate turns each
 * non-empty button label into a Button whose click calls its listener and then dismisses. List
 * taps arrive by index through tvboxItem and update the shared choice state. getListView exposes
 * that same state through a ListView, and tvboxDescribe adds the message, header, items and
 * visible buttons to the Dialog's JSON.
 */
package android.app;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tvbox.runtime.PluginWindows;

public class AlertDialog extends Dialog {
    public static final int THEME_DEVICE_DEFAULT_DARK = 4;
    public static final int THEME_DEVICE_DEFAULT_LIGHT = 5;

    /**
     * Keeps every setting until create or show; each setter returns this so calls can be chained.
     */
    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private View view;
        private View customTitle;
        private CharSequence[] items;
        private ListAdapter adapter;
        private boolean[] checkedItems;
        /**
         * -1 means no item is checked in single-choice mode.
         */
        private int checkedItem = -1;
        /**
         * 0 is a plain list where a tap dismisses, 1 is single choice and 2 is multiple choice.
         */
        private int choiceMode;
        private DialogInterface.OnClickListener itemListener;
        private DialogInterface.OnMultiChoiceClickListener multiListener;
        /**
         * Slots 0, 1 and 2 hold the positive, negative and neutral button, the same order slot,
         * WHICH and ROLE use.
         */
        private final CharSequence[] buttonText = new CharSequence[3];
        private final DialogInterface.OnClickListener[] buttonListeners = new DialogInterface.OnClickListener[3];
        private boolean cancelable = true;
        private DialogInterface.OnCancelListener cancelListener;
        private DialogInterface.OnDismissListener dismissListener;
        private DialogInterface.OnKeyListener keyListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder(Context context, int themeId) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }

        /**
         * Resolves through the context's resources, so the context must not be null when an id
         * overload is used.
         */
        private CharSequence string(int resourceId) {
            return context.getResources().getString(resourceId);
        }

        public Builder setTitle(CharSequence value) {
            title = value;
            return this;
        }

        public Builder setTitle(int value) {
            title = string(value);
            return this;
        }

        public Builder setCustomTitle(View value) {
            customTitle = value;
            return this;
        }

        public Builder setMessage(CharSequence value) {
            message = value;
            return this;
        }

        public Builder setMessage(int value) {
            message = string(value);
            return this;
        }

        public Builder setIcon(int iconId) {
            return this;
        }

        public Builder setIcon(Drawable icon) {
            return this;
        }

        public Builder setView(View value) {
            view = value;
            return this;
        }

        public Builder setView(int resourceId) {
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            buttonText[0] = text;
            buttonListeners[0] = listener;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            return setPositiveButton(string(textId), listener);
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            buttonText[1] = text;
            buttonListeners[1] = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            return setNegativeButton(string(textId), listener);
        }

        public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
            buttonText[2] = text;
            buttonListeners[2] = listener;
            return this;
        }

        public Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
            return setNeutralButton(string(textId), listener);
        }

        public Builder setCancelable(boolean value) {
            cancelable = value;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            dismissListener = listener;
            return this;
        }

        public Builder setOnKeyListener(DialogInterface.OnKeyListener listener) {
            keyListener = listener;
            return this;
        }

        /**
         * Each item setter clears the other source and sets the mode, so the last one called wins;
         * checkedItem and checkedItems left by an earlier call are not cleared.
         */
        public Builder setItems(CharSequence[] values, DialogInterface.OnClickListener listener) {
            items = values;
            adapter = null;
            itemListener = listener;
            choiceMode = 0;
            return this;
        }

        public Builder setItems(int resourceId, DialogInterface.OnClickListener listener) {
            return this;
        }

        public Builder setAdapter(ListAdapter value, DialogInterface.OnClickListener listener) {
            adapter = value;
            items = null;
            itemListener = listener;
            choiceMode = 0;
            return this;
        }

        public Builder setSingleChoiceItems(CharSequence[] values, int checked,
                                            DialogInterface.OnClickListener listener) {
            items = values;
            adapter = null;
            checkedItem = checked;
            itemListener = listener;
            choiceMode = 1;
            return this;
        }

        public Builder setSingleChoiceItems(ListAdapter value, int checked,
                                            DialogInterface.OnClickListener listener) {
            adapter = value;
            items = null;
            checkedItem = checked;
            itemListener = listener;
            choiceMode = 1;
            return this;
        }

        public Builder setMultiChoiceItems(CharSequence[] values, boolean[] checked,
                                           DialogInterface.OnMultiChoiceClickListener listener) {
            items = values;
            adapter = null;
            // A null checked array becomes an all-false array sized to values, e.g. three items
            // give {false, false, false}.
            checkedItems = checked != null ? checked : new boolean[values.length];
            multiListener = listener;
            choiceMode = 2;
            return this;
        }

        /**
         * Items, the adapter and checkedItems are passed by reference, so toggles made through the
         * dialog write into the same checked array the caller passed.
         */
        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(context);
            dialog.setTitle(title);
            dialog.message = message;
            dialog.view = view;
            dialog.customTitle = customTitle;
            dialog.items = items;
            dialog.adapter = adapter;
            dialog.checkedItem = checkedItem;
            dialog.checkedItems = checkedItems;
            dialog.choiceMode = choiceMode;
            dialog.itemListener = itemListener;
            dialog.multiListener = multiListener;
            // Copied element by element into the dialog's own final arrays, so later builder
            // changes do not reach an already created dialog.
            for (int i = 0; i < 3; i++) {
                dialog.buttonText[i] = buttonText[i];
                dialog.buttonListeners[i] = buttonListeners[i];
            }
            dialog.setCancelable(cancelable);
            dialog.setOnCancelListener(cancelListener);
            dialog.setOnDismissListener(dismissListener);
            dialog.setOnKeyListener(keyListener);
            return dialog;
        }

        public AlertDialog show() {
            AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }

    /**
     * Maps a DialogInterface button constant to its array slot; any other value gives -1 so
     * callers ignore it.
     */
    private static int slot(int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                return 0;
            case DialogInterface.BUTTON_NEGATIVE:
                return 1;
            case DialogInterface.BUTTON_NEUTRAL:
                return 2;
            default:
                return -1;
        }
    }

    /**
     * Both arrays are indexed by slot, e.g. slot 1 pairs BUTTON_NEGATIVE with the role "negative".
     */
    private static final int[] WHICH = {DialogInterface.BUTTON_POSITIVE,
            DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
    private static final String[] ROLE = {"positive", "negative", "neutral"};

    private CharSequence message;
    private View view;
    private View customTitle;
    private CharSequence[] items;
    private ListAdapter adapter;
    private int checkedItem = -1;
    private boolean[] checkedItems;
    private int choiceMode;
    private DialogInterface.OnClickListener itemListener;
    private DialogInterface.OnMultiChoiceClickListener multiListener;
    private final CharSequence[] buttonText = new CharSequence[3];
    private final DialogInterface.OnClickListener[] buttonListeners =
            new DialogInterface.OnClickListener[3];
    private final Button[] buttons = new Button[3];
    private ListView listView;

    protected AlertDialog(Context context) {
        super(context);
    }

    protected AlertDialog(Context context, int themeId) {
        super(context, themeId);
    }

    protected AlertDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public void setMessage(CharSequence value) {
        message = value;
    }

    public void setView(View value) {
        view = value;
    }

    public void setView(View value, int left, int top, int right, int bottom) {
        view = value;
    }

    public void setCustomTitle(View value) {
        customTitle = value;
    }

    public void setIcon(int iconId) {
    }

    public void setIcon(Drawable icon) {
    }

    public void setButton(int which, CharSequence text, DialogInterface.OnClickListener listener) {
        // Buttons are only built in onCreate, which runs once per dialog, so giving text to a slot
        // that was empty at that time creates no Button for it.
        int index = slot(which);
        if (index < 0) return;
        buttonText[index] = text;
        buttonListeners[index] = listener;
        // Once built, the Button shows the new label at once; the listener is read at click time,
        // so swapping it also takes effect.
        if (buttons[index] != null) buttons[index].setText(text);
    }

    public void setButton(int which, CharSequence text, Message message) {
        // The Message is not kept; the slot gets the text with no listener, so a click on it only
        // dismisses.
        setButton(which, text, (DialogInterface.OnClickListener) null);
    }

    public Button getButton(int which) {
        int index = slot(which);
        return index < 0 ? null : buttons[index];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        for (int i = 0; i < 3; i++) {
            // A null or empty label leaves buttons[i] null, so getButton returns null and the slot
            // is left out of the description.
            if (buttonText[i] == null || buttonText[i].length() == 0) continue;
            Button button = new Button(getContext());
            button.setText(buttonText[i]);
            // Copied into effectively final locals so the click lambda can capture them.
            int which = WHICH[i];
            int index = i;
            button.setOnClickListener(view -> {
                // The listener runs before dismiss and may read the dialog's state; the dialog is
                // dismissed whether or not a listener is set.
                if (buttonListeners[index] != null) {
                    buttonListeners[index].onClick(this, which);
                }
                dismiss();
            });
            buttons[i] = button;
        }
        // The custom view is installed only when the window has no content yet, so content set
        // before the first show is kept.
        if (view != null && getWindow().tvboxContent() == null) {
            setContentView(view);
        }
    }

    public ListView getListView() {
        // Null when there is neither an adapter nor items; otherwise the list is built once and
        // cached.
        if (adapter == null && items == null) return null;
        if (listView == null) {
            // The list reads and writes the dialog's own choice state
            listView = new ListView(getContext()) {
                @Override
                public int getCheckedItemPosition() {
                    // Outside single-choice mode nothing reports as checked.
                    return AlertDialog.this.choiceMode == 1 ? AlertDialog.this.checkedItem : -1;
                }

                @Override
                public boolean isItemChecked(int position) {
                    return AlertDialog.this.choiceMode == 1 ? position == AlertDialog.this.checkedItem
                            : AlertDialog.this.choiceMode == 2 && AlertDialog.this.checkedItems != null && position >= 0 && position < AlertDialog.this.checkedItems.length && AlertDialog.this.checkedItems[position];
                }

                @Override
                public void setItemChecked(int position, boolean value) {
                    if (AlertDialog.this.choiceMode == 1) {
                        // Unchecking a position other than the checked one changes nothing, e.g.
                        // checkedItem 2 stays 2 after setItemChecked(3, false).
                        if (value) AlertDialog.this.checkedItem = position;
                        else if (AlertDialog.this.checkedItem == position) AlertDialog.this.checkedItem = -1;
                    } else if (AlertDialog.this.choiceMode == 2 && AlertDialog.this.checkedItems != null && position >= 0 && position < AlertDialog.this.checkedItems.length) {
                        AlertDialog.this.checkedItems[position] = value;
                    }
                }

                @Override
                public int getCheckedItemCount() {
                    // Single-choice mode counts 0 or 1; multi-choice counts the true entries, and
                    // plain mode gives 0.
                    if (AlertDialog.this.choiceMode == 1) return AlertDialog.this.checkedItem >= 0 ? 1 : 0;
                    int count = 0;
                    if (AlertDialog.this.choiceMode == 2 && AlertDialog.this.checkedItems != null)
                        for (boolean checked : AlertDialog.this.checkedItems) if (checked) count++;
                    return count;
                }

                @Override
                public int getCount() {
                    // The adapter, when present, takes priority over items, the same rule
                    // tvboxItem and tvboxDescribe use.
                    return AlertDialog.this.adapter != null ? AlertDialog.this.adapter.getCount() : AlertDialog.this.items == null ? 0 : AlertDialog.this.items.length;
                }

                @Override
                public Object getItemAtPosition(int position) {
                    if (AlertDialog.this.adapter != null)
                        return position >= 0 && position < AlertDialog.this.adapter.getCount() ? AlertDialog.this.adapter.getItem(position) : null;
                    return AlertDialog.this.items != null && position >= 0 && position < AlertDialog.this.items.length ? AlertDialog.this.items[position] : null;
                }

                @Override
                public ListAdapter getAdapter() {
                    return AlertDialog.this.adapter;
                }

                @Override
                public void setSelection(int position) {
                }
            };
        }
        return listView;
    }

    /**
     * Applies a tap on list row index; out-of-range indexes, including any index when the list is
     * empty, do nothing.
     */
    public void tvboxItem(int index) {
        int count = adapter != null ? adapter.getCount() : items == null ? 0 : items.length;
        if (index < 0 || index >= count) return;
        switch (choiceMode) {
            case 1 -> {
                // Single choice records the pick and notifies but leaves the dialog open.
                checkedItem = index;
                if (itemListener != null) itemListener.onClick(this, index);
            }
            case 2 -> {
                // Multi choice flips the entry and reports its new value, e.g. {false, true} with
                // index 1 becomes {false, false} and the listener gets (1, false).
                checkedItems[index] = !checkedItems[index];
                if (multiListener != null) multiListener.onClick(this, index, checkedItems[index]);
            }
            default -> {
                // A plain list notifies the listener first and then dismisses.
                if (itemListener != null) itemListener.onClick(this, index);
                dismiss();
            }
        }
    }

    @Override
    public View tvboxFind(int nodeID) {
        // Buttons live outside the window's view tree, so they are searched first, then the window
        // content, then the custom title.
        for (Button button : buttons)
            if (button != null && button.tvboxNodeID == nodeID) return button;
        View found = super.tvboxFind(nodeID);
        return found == null && customTitle != null ? customTitle.tvboxFind(nodeID) : found;
    }

    @Override
    public JSONObject tvboxDescribe() throws JSONException {
        JSONObject node = super.tvboxDescribe();
        if (message != null && message.length() > 0) {
            node.put("message", message.toString());
        }
        if (customTitle != null) {
            JSONObject header = customTitle.tvboxNode();
            // The header is added only when the custom title produces a node.
            if (header != null) node.put("header", header);
        }
        int count = adapter != null ? adapter.getCount() : items == null ? 0 : items.length;
        if (count > 0) {
            JSONArray values = new JSONArray();
            // A throwaway FrameLayout serves as the parent for getView; rows are rebuilt on every
            // describe with no view reuse.
            ViewGroup parent = new FrameLayout(getContext());
            for (int i = 0; i < count; i++) {
                String text;
                if (adapter != null) {
                    View row = adapter.getView(i, null, parent);
                    // When getView returns null the item's String.valueOf is used, which is "null"
                    // for a null item.
                    text = row == null ? String.valueOf(adapter.getItem(i)) : PluginWindows.textOf(row);
                } else {
                    text = String.valueOf(items[i]);
                }
                JSONObject item = new JSONObject().put("text", text);
                // Only the choice modes add a checked flag; plain rows carry text alone.
                if (choiceMode == 1) item.put("checked", i == checkedItem);
                if (choiceMode == 2) item.put("checked", checkedItems[i]);
                values.put(item);
            }
            // The items and choice keys appear only when there is at least one item.
            node.put("items", values)
                    .put("choice", choiceMode == 1 ? "single" : choiceMode == 2 ? "multi" : "plain");
        }
        JSONArray actions = new JSONArray();
        for (int i = 0; i < 3; i++) {
            Button button = buttons[i];
            // Buttons that are not VISIBLE are left out.
            if (button == null || button.getVisibility() != View.VISIBLE) continue;
            JSONObject action = new JSONObject()
                    .put("id", button.tvboxNodeID)
                    .put("text", String.valueOf(button.getText()))
                    .put("role", ROLE[i]);
            // The enabled key is written only as false, so its absence means enabled.
            if (!button.isEnabled()) action.put("enabled", false);
            actions.put(action);
        }
        if (actions.length() > 0) node.put("buttons", actions);
        return node;
    }
}
