/*
 * Maps an overview spinner selection to a view key from ResourceIds.viewKeys, stores it as
 * calendarView and updates control visibility.
 */
package de.meldaza.personalcalendar.widget;

import android.view.View;
import android.widget.AdapterView;

import unnamed.ResourceIds;

final class OverviewSpinnerListener implements AdapterView.OnItemSelectedListener {
    private PCWidgetOverviewConfigActivity activity;

    OverviewSpinnerListener(PCWidgetOverviewConfigActivity activity) {
        this.activity = activity;
    }

    public final void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        String[] views = activity.getResources().getStringArray(
                ResourceIds.viewKeys);
        // Ids above 1 shift by one, so the array entry at index 2 is never chosen: id 2 reads
        // index 3 and id 3 reads index 4, and the array needs one entry more than the spinner has
        // rows.
        if(id > 1){
            id++;
        }
        activity.calendarView = views[(int) id];
        activity.updateVisibility();
    }

    public final void onNothingSelected(AdapterView<?> arg0) {
    }
}
