/*
 * Any toggle of the attached option checkbox triggers a preview rebuild in the configuration
 * activity; nothing else is changed here.
 */
package de.meldaza.personalcalendar.widget;

import android.widget.CompoundButton;

final class ConfigOptionCheckListener implements CompoundButton
        .OnCheckedChangeListener {
    private PCWidgetConfigActivity activity;

    ConfigOptionCheckListener(PCWidgetConfigActivity activity) {
        this.activity = activity;
    }

    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.updatePreview();
    }
}
