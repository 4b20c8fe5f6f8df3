/*
 * Supplies a list's row count, the item at each position, and the view for that row.
 */
package android.widget;

import android.view.View;
import android.view.ViewGroup;

public interface ListAdapter {
    int getCount();

    Object getItem(int position);

    View getView(int position, View convertView, ViewGroup parent);
}
