/*
 * Toggling the style checkbox makes the configuration activity rebuild its preview; the listener
 * keeps no state besides the activity reference.
 */
package de.meldaza.personalcalendar.widget;

import android.widget.CompoundButton;

final class ConfigStyleCheckListener implements CompoundButton
        .OnCheckedChangeListener {
    private PCWidgetConfigActivity activity;

    ConfigStyleCheckListener(PCWidgetConfigActivity activity) {
        this.activity = activity;
    }

    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.updatePreview();
    }
}
