/*
 * Handles a selection in the configuration spinner: it resets the widget seek bar to zero and
 * enables the lighten-text checkbox for every entry except the first. It rebuilds the preview
 * last, so the preview sees both changes.
 */
package de.meldaza.personalcalendar.widget;

import android.view.View;
import android.widget.AdapterView;
import android.widget.SeekBar;

import unnamed.ViewIds;

final class ConfigFontSpinnerListener implements AdapterView.OnItemSelectedListener {
    private PCWidgetConfigActivity activity;

    ConfigFontSpinnerListener(PCWidgetConfigActivity activity) {
        this.activity = activity;
    }

    public final void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        SeekBar sb = (SeekBar) activity.findViewById(ViewIds.widgetSeekBar);
        sb.setProgress(0);
        if (pos == 0) {
            activity.lightenTextCheckBox.setEnabled(false);
        } else {
            activity.lightenTextCheckBox.setEnabled(true);
        }
        activity.updatePreview();
    }

    public final void onNothingSelected(AdapterView<?> arg0) {
    }
}
