/*
 * Rebuilds the configuration activity's preview whenever the watched checkbox changes, whatever
 * its new state; control visibility is left as it is.
 */
package de.meldaza.personalcalendar.widget;

import android.widget.CompoundButton;

final class ConfigCheckUpdateListener implements CompoundButton
        .OnCheckedChangeListener {
    private PCWidgetConfigActivity activity;

    ConfigCheckUpdateListener(PCWidgetConfigActivity activity) {
        this.activity = activity;
    }

    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.updatePreview();
    }
}
