/*
 * Rebuilds the preview only when the user lets go of the seek bar, so dragging through values does
 * not trigger a rebuild at each step.
 */
package de.meldaza.personalcalendar.widget;

import android.widget.SeekBar;

final class ConfigSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    private PCWidgetConfigActivity activity;

    ConfigSeekBarListener(PCWidgetConfigActivity activity) {
        this.activity = activity;
    }

    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    public final void onStopTrackingTouch(SeekBar seekBar) {
        activity.updatePreview();
    }
}
