/*
 * Rows of the event editor's attendee table: each map holds the four columns under the keys
 * "First" to "Fourth" (name, e-mail, role, status). With hasHeader the first map is the row of
 * column titles and is shown in bold. The month report uses it too: its rows come from a row layout
 * (setRowLayout) whose TextViews are tagged with the keys, and a "Color" entry colours the row.
 */
package de.meldaza.personalcalendar.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public final class AttendeeListAdapter extends BaseAdapter {

    private static final String[] KEYS = { "First", "Second", "Third", "Fourth" };

    private final Context context;
    private final ArrayList<HashMap<String, String>> rows;
    private final boolean hasHeader;
    private int rowLayout;

    public AttendeeListAdapter(final Context context, final ArrayList<HashMap<String, String>> rows,
            final boolean hasHeader) {
        this.context = context;
        this.rows = rows;
        this.hasHeader = hasHeader;
    }

    /** Rows are inflated from this layout; its TextViews are tagged "First" to "Fourth". */
    public void setRowLayout(final int rowLayout) {
        this.rowLayout = rowLayout;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(final int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        LinearLayout row = (LinearLayout) convertView;
        if (row == null && rowLayout != 0) {
            row = (LinearLayout) LayoutInflater.from(context).inflate(rowLayout, parent, false);
        } else if (row == null) {
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < KEYS.length; i++) {
                TextView column = new TextView(context);
                column.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                row.addView(column);
            }
        }
        HashMap<String, String> values = rows.get(position);
        for (int i = 0; i < KEYS.length; i++) {
            TextView column = (TextView) (rowLayout != 0 ? row.findViewWithTag(KEYS[i]) : row.getChildAt(i));
            column.setText(values.get(KEYS[i]));
            column.setTypeface(null, hasHeader && position == 0 ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (values.get("Color") != null) {
            row.setBackgroundColor(Color.parseColor(values.get("Color")));
        }
        return row;
    }
}
