/*
 * Calls the configuration activity's preview rebuild on every check change of the attached box,
 * ignoring which button fired and its state.
 */
package de.meldaza.personalcalendar.widget;

import android.widget.CompoundButton;

final class ConfigPreviewCheckListener implements CompoundButton
        .OnCheckedChangeListener {
    private PCWidgetConfigActivity activity;

    ConfigPreviewCheckListener(PCWidgetConfigActivity activity) {
        this.activity = activity;
    }

    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.updatePreview();
    }
}
