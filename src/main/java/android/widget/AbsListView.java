package android.widget;

import android.content.Context;
import android.view.ViewGroup;

import java.util.TreeSet;

/** A list over an adapter, with the positions checked in it. */
public abstract class AbsListView extends ViewGroup {
    private ListAdapter adapter;
    /**
     * A sorted set, so checking a position twice counts once, and first() is the lowest.
     */
    private final TreeSet<Integer> checked = new TreeSet<>();

    public AbsListView(Context context) {
        super(context);
    }

    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        // Checked positions belonged to the old adapter's rows, so they are cleared.
        checked.clear();
    }

    public ListAdapter getAdapter() {
        return adapter;
    }

    public int getCount() {
        // With no adapter the list is empty.
        return adapter == null ? 0 : adapter.getCount();
    }

    public Object getItemAtPosition(int position) {
        // A position past the adapter's count is passed on unchecked.
        return adapter == null || position < 0 ? null : adapter.getItem(position);
    }

    public void setItemChecked(int position, boolean value) {
        // The position is not checked against the count.
        if (value) checked.add(position);
        else checked.remove(position);
    }

    public boolean isItemChecked(int position) {
        return checked.contains(position);
    }

    /** The one checked position, or -1 when none or several are checked. */
    public int getCheckedItemPosition() {
        return checked.size() == 1 ? checked.first() : -1;
    }

    public int getCheckedItemCount() {
        return checked.size();
    }

    /** The web interface shows every row, so there is no position to scroll to. */
    public void setSelection(int position) {
    }
}
