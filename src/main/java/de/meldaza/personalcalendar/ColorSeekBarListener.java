package de.meldaza.personalcalendar;

import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import de.meldaza.personalcalendar.utils.ColorPreference;
import unnamed.CalendarAccount;
import unnamed.CalendarStore;
import unnamed.StringIds;
import unnamed.ViewIds;

/**
 * Listens for changes when the color picker dialog is opened and applies them when possible
 */
final class ColorSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    
    /**
     * Reference to color input fields in dialog (red / green / blue)
     */
    private EditText redField, greenField, blueField;
    
    /**
     * The preferences activity, used to send notifications and refer to the color picker dialog
     */
    private CalendarPreferencesActivity activity;
    
    /**
     * Reference to color sliders in dialog (red / green / blue)
     */
    private SeekBar redBar, greenBar, blueBar;
    
    /**
     * The current mode of the color picker dialog (0 = event category / 1 = profile edit / 2 = calendar / 3 = pending color)
     */
    private int mode;
    
    /**
     * The associated color preference, used to reference current color in color preference design
     */
    private ColorPreference colorPreference;
    
    /**
     * The view preview that must be applied on changes
     */
    private View preview;
    
    /**
     * Creates a new change listener with specified content and references
     * @param red red color text input field
     * @param green green color text input field
     * @param blue blue color text input field
     * @param prev the view preview to be applied on changes
     * @param mod the current mode of the color picker dialog
     * @param colPref the associated color preference 
     * @param redSeek red color seek bar object
     * @param greenSeek green color seek bar object
     * @param blueSeek blue color seek bar object
     */
    ColorSeekBarListener(CalendarPreferencesActivity act, EditText red, EditText green, EditText blue, View prev, SeekBar redSeek, SeekBar greenSeek, SeekBar blueSeek, int mod, ColorPreference colPref) {
        activity = act;
        redField = red; greenField = green; blueField = blue;
        preview = prev; redBar = redSeek; greenBar = greenSeek; blueBar = blueSeek; mode = mod; colorPreference = colPref;
    }
    
	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
        	if (seekBar.getId() == ViewIds.redSeekBar) redField.setText(String.valueOf(progress));
        	if (seekBar.getId() == ViewIds.greenSeekBar) greenField.setText(String.valueOf(progress));
        	if (seekBar.getId() == ViewIds.blueSeekBar) blueField.setText(String.valueOf(progress));
        	
        	preview.setBackgroundColor(Color.rgb(redBar.getProgress(), greenBar.getProgress(), blueBar.getProgress()));
        }
        if (mode == 2 && !PersonalCalendarMain.pendingStart && fromUser)
        {
        	PersonalCalendarMain.pendingStart = true;
        	CalendarAccount thisAccount = CalendarStore.findCalendarByName((String)colorPreference.getTitle(), activity.calendars);
        	if (thisAccount.isSynced()) {
	        	if (thisAccount.accountType.equalsIgnoreCase("com.google")) //notify once when a Google calendar's color is changed
	            {
	                PersonalCalendarMain.showMessageDialog(activity, null, activity.getResources().getString(StringIds.googleColorChangeNotice), null);
	            }
        	}
        }        
	}
	
	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {}
	
	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {}		
}
