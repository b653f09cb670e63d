/*
 * Rebuilds the configuration preview each time the lighten checkbox changes; the new checked state
 * is not passed along from here.
 */
package de.meldaza.personalcalendar.widget;

import android.widget.CompoundButton;

final class ConfigLightenCheckListener implements CompoundButton
        .OnCheckedChangeListener {
    private PCWidgetConfigActivity activity;

    ConfigLightenCheckListener(PCWidgetConfigActivity activity) {
        this.activity = activity;
    }

    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.updatePreview();
    }
}
