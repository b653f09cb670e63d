/*
 * Turns a spinner selection into a view key from the string array ResourceIds.J, indexed by the
 * row id rather than the position. It hands the key to the activity, stores it as the current
 * calendarView, and then refreshes control visibility and the preview, in that order.
 */
package de.meldaza.personalcalendar.widget;

import android.view.View;
import android.widget.AdapterView;

import unnamed.ResourceIds;

final class ConfigItemSelectListener implements AdapterView.OnItemSelectedListener {
    private PCWidgetConfigActivity activity;

    ConfigItemSelectListener(PCWidgetConfigActivity activity) {
        this.activity = activity;
    }

    public final void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        String[] values = activity.getResources().getStringArray(
                ResourceIds.J);
        activity.onViewSelected(values[((int) id)]);
        activity.calendarView = values[((int) id)];
        activity.updateViewVisibility();
        activity.updatePreview();
    }

    public final void onNothingSelected(AdapterView<?> arg0) {
    }
}
