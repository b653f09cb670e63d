/*
 * Turns a click on a list row's child view into an item click on the owning ListView at the row
 * position stored at construction, after marking the view as selected.
 */
package de.meldaza.personalcalendar.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

final class ListItemClickListener implements View.OnClickListener {
    private ViewGroup listView;
    private int position;
 
    ListItemClickListener(final BaseAdapter adap, final ViewGroup listView, final int pos) {
        this.listView = listView;
        this.position = pos;
    }
 
    public final void onClick(final View v) {
        v.setSelected(true);
        ((ListView) listView).performItemClick(v, position, 0);
    }
 
}
