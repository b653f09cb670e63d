/*
 * On any change of the attached checkbox, asks the configuration activity to rebuild its preview;
 * the checked state itself is not read here.
 */
package de.meldaza.personalcalendar.widget;

import android.widget.CompoundButton;

final class ConfigFlagCheckListener implements CompoundButton
        .OnCheckedChangeListener {
    private PCWidgetConfigActivity activity;

    ConfigFlagCheckListener(PCWidgetConfigActivity activity) {
        this.activity = activity;
    }

    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.updatePreview();
    }
}
