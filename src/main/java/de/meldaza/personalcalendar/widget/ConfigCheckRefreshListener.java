/*
 * Reacts to a checkbox toggle by first recomputing which configuration controls are visible and
 * then rebuilding the preview, so the preview matches the updated form.
 */
package de.meldaza.personalcalendar.widget;

import android.widget.CompoundButton;

final class ConfigCheckRefreshListener implements CompoundButton
        .OnCheckedChangeListener {
    private PCWidgetConfigActivity activity;

    ConfigCheckRefreshListener(PCWidgetConfigActivity activity) {
        this.activity = activity;
    }

    public final void onCheckedChanged(CompoundButton buttonView,
                                       boolean isChecked) {
        activity.updateViewVisibility();
        activity.updatePreview();
    }
}
