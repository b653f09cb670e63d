package de.meldaza.personalcalendar;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.SeekBar;

/**
 * Listens for changes to the green color text field
 */
final class GreenTextWatcher implements TextWatcher {
    
    /**
     * Reference to the color sliders; the green one is driven by this watcher
     */
    private SeekBar greenBar, redBar, blueBar;
    
    /**
     * Reference to color preview that should be changed
     */
    private View preview;
    
    /**
     * Creates a new green text watcher instance with specified colors and preferences
     * @param greenSeekBar the green color slider
     * @param prev the color preview field
     * @param redSeekBar the red color slider
     * @param blueSeekBar the blue color slider
     */
    GreenTextWatcher(CalendarPreferencesActivity activity, SeekBar greenSeekBar, View prev, SeekBar redSeekBar, SeekBar blueSeekBar) {
        greenBar = greenSeekBar; preview = prev; redBar = redSeekBar; blueBar = blueSeekBar;
    }
	@Override
	public final void afterTextChanged(Editable s) {}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count,
			int after) {}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before,
			int count) {
		int newGreen = 0; try {newGreen = Integer.valueOf(s + "");} catch (NumberFormatException e) {}
		newGreen = newGreen <= 255 ? newGreen : 255;
		greenBar.setProgress(newGreen);
		preview.setBackgroundColor(Color.rgb(redBar.getProgress(), greenBar.getProgress(), blueBar.getProgress()));
	}
}
