/*
 * Flips a list row's checkbox on each item click and keeps a shared boolean array as the record of
 * every row's state.
 */
package de.meldaza.personalcalendar;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;

import unnamed.ViewIds;

final class CheckBoxItemClickListener implements AdapterView.OnItemClickListener {
    private boolean[] checked;

    CheckBoxItemClickListener(PersonalCalendarMain main, boolean[] checked) {
        this.checked = checked;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        CheckBox checkBox = (CheckBox) view.findViewById(ViewIds.itemCheckBox);
        // The array entry is flipped first and the checkbox copied from it, so the array stays the
        // source of truth. position must be a valid index into it.
        this.checked[position] = !this.checked[position];
        checkBox.setChecked(this.checked[position]);
    }
}
