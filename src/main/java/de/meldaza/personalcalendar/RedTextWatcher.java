package de.meldaza.personalcalendar;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.SeekBar;

/**
 * Listens for changes to the red color text field
 */
final class RedTextWatcher implements TextWatcher {
    
    /**
     * Reference to the color sliders; the red one is driven by this watcher
     */
    private SeekBar redBar, greenBar, blueBar;
    
    /**
     * Reference to color preview that should be changed
     */
    private View preview;
    
    /**
     * Creates a new red text watcher instance with specified colors and preferences
     * @param redSeekBar the red color slider
     * @param prev the color preview field
     * @param greenSeekBar the green color slider
     * @param blueSeekBar the blue color slider
     */
    RedTextWatcher(CalendarPreferencesActivity activity, SeekBar redSeekBar, View prev, SeekBar greenSeekBar, SeekBar blueSeekBar) {
        redBar = redSeekBar; preview = prev; greenBar = greenSeekBar; blueBar = blueSeekBar;
    }
	@Override
	public final void afterTextChanged(Editable s) {}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count,
			int after) {}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before,
			int count) {
		int newRed = 0; try {newRed = Integer.valueOf(s + "");} catch (NumberFormatException e) {}
		newRed = newRed <= 255 ? newRed : 255;
		redBar.setProgress(newRed);
		preview.setBackgroundColor(Color.rgb(redBar.getProgress(), greenBar.getProgress(), blueBar.getProgress()));
	}
}
