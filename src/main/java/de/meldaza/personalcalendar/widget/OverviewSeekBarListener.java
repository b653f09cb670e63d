/*
 * Keeps a seek bar's label in step with its value while the bar moves, showing the progress offset
 * by 75; releasing the bar does nothing further.
 */
package de.meldaza.personalcalendar.widget;

import android.widget.SeekBar;
import android.widget.TextView;

import unnamed.StringIds;

final class OverviewSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    private TextView label;
    private PCWidgetOverviewConfigActivity activity;

    OverviewSeekBarListener(PCWidgetOverviewConfigActivity activity, TextView label) {
        this.activity = activity;
        this.label = label;
    }

    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress 0 shows (75) and progress 25 shows (100), appended to the label string.
        label.setText(activity.getString(StringIds.seekBarLabel) + " (" + String.valueOf(progress + 75) + ")");
    }

    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    public final void onStopTrackingTouch(SeekBar seekBar) {

    }
}
