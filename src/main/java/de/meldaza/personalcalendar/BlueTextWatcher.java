package de.meldaza.personalcalendar;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.SeekBar;

/**
 * Listens for changes to the blue color text field
 */
final class BlueTextWatcher implements TextWatcher {
    
    /**
     * Reference to the color sliders; the blue one is driven by this watcher
     */
    private SeekBar blueBar, redBar, greenBar;
    
    /**
     * Reference to color preview that should be changed
     */
    private View preview;
    
    /**
     * Creates a new blue text watcher instance with specified colors and preferences
     * @param blueSeekBar the blue color slider
     * @param prev the color preview field
     * @param redSeekBar the red color slider
     * @param greenSeekBar the green color slider
     */
    BlueTextWatcher(CalendarPreferencesActivity activity, SeekBar blueSeekBar, View prev, SeekBar redSeekBar, SeekBar greenSeekBar) {
        blueBar = blueSeekBar; preview = prev; redBar = redSeekBar; greenBar = greenSeekBar;
    }
	@Override
	public final void afterTextChanged(Editable s) {}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count,
			int after) {}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before,
			int count) {
		int newBlue = 0; try {newBlue = Integer.valueOf(s + "");} catch (NumberFormatException e) {}
		newBlue = newBlue <= 255 ? newBlue : 255;
		blueBar.setProgress(newBlue);
		preview.setBackgroundColor(Color.rgb(redBar.getProgress(), greenBar.getProgress(), blueBar.getProgress()));
	}
}
