/*
 * Refreshes which controls the overview configuration screen shows whenever the attached checkbox
 * toggles; no preview or saving happens here.
 */
package de.meldaza.personalcalendar.widget;

import android.widget.CompoundButton;

final class OverviewCheckListener implements CompoundButton
        .OnCheckedChangeListener {
    private PCWidgetOverviewConfigActivity activity;

    OverviewCheckListener(PCWidgetOverviewConfigActivity activity) {
        this.activity = activity;
    }

    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.updateVisibility();
    }
}
