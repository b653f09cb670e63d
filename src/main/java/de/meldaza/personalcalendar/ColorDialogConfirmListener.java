package de.meldaza.personalcalendar;

import unnamed.CalendarStore;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;

import de.meldaza.personalcalendar.utils.ColorPreference;
import unnamed.CalendarAccount;
import unnamed.ColorProfile;

/**
 * Listens for confirmation action on color picker dialog and applies changes
 */
final class ColorDialogConfirmListener implements View.OnClickListener {
    
    /**
     * The color picker dialog which is closed after the choice has been applied
     */
    private Dialog dialog;
    
    /**
     * The preferences activity, used to refer back to the selected color
     */
    private CalendarPreferencesActivity activity;
    
    /**
     * Reference to seek bars for red color, green color and blue color
     */
    private SeekBar redBar, greenBar, blueBar;
    
    /**
     * The current mode of the open color picker dialog (0 = event category / 1 = profile edit / 2 = calendar / 3 = pending color)
     */
    private int mode;
    
    /**
     * The associated color preference, if any, used to write back preview color 
     */
    private ColorPreference colorPreference;
    
    /**
     * The checkboxes whose states are stored together with a category color
     */
    private CheckBox firstCheckBox, secondCheckBox;
    
    /**
     * The preference key of the edited profile color, written back in profile edit mode
     */
    private String prefKey;
    
    /**
     * The profile number of the edited color scheme, used to reload that profile in profile edit mode
     */
    private int profileNum;
    
    /**
     * Button whose background shows the chosen color in mode 3
     */
    private Button okButton;
    
    /**
     * Creates a new instance of the color dialog confirm listener with specified content
     * @param dialg the color picker dialog
     * @param act the preferences activity
     * @param red red seek bar object
     * @param green green seek bar object
     * @param blue blue seek bar object
     * @param mod the current mode of the dialog
     * @param colPref the associated color preference, to be updated if present
     * @param boolCheck first checkbox stored with a category color
     * @param secondBoolCheck second checkbox stored with a category color
     * @param profilePrefKey the preference key of the edited profile color
     * @param profColNum the profile number of currently edited color scheme
     * @param button the button that shows the chosen color in mode 3
     */
    ColorDialogConfirmListener(CalendarPreferencesActivity act, SeekBar red, SeekBar green, SeekBar blue, int mod, ColorPreference colPref, CheckBox boolCheck, CheckBox secondBoolCheck, String profilePrefKey, int profColNum, Button button, Dialog dialg)
    {
    	activity = act; dialog = dialg; redBar = red; greenBar = green; blueBar = blue; mode = mod; colorPreference = colPref; firstCheckBox = boolCheck; profileNum = profColNum; prefKey = profilePrefKey; secondCheckBox = secondBoolCheck; okButton = button;
    }
	
	@Override
	public final void onClick(View v) {
		int newColor = Color.rgb(redBar.getProgress(), greenBar.getProgress(), blueBar.getProgress());
        if (mode == 0)
        {
        	CalendarStore.saveCategory(activity, (String)colorPreference.getTitle(), newColor, firstCheckBox.isChecked(), secondCheckBox.isChecked());
        } else if (mode == 1)
        {
        	SharedPreferences colorPrefs = activity.getSharedPreferences("prefColorProfiles", 0);
        	SharedPreferences.Editor prefEditor = colorPrefs.edit();
        	prefEditor.putInt(prefKey, newColor);
            prefEditor.commit();
            ColorProfile.loadProfile(profileNum, colorPrefs);
        } else if (mode == 2)
        {
        	((CalendarAccount) activity.preferenceCalendars.get(colorPreference)).setColor(newColor);
        	CalendarPreferencesActivity.markCalendarColorsChanged(activity, true);
        } else if (mode == 3)
        {
        	activity.pendingCode = newColor;
        	CalendarPreferencesActivity.markCalendarColorsChanged(activity, true);
        	okButton.setBackgroundColor(newColor);
        }
        if (colorPreference != null) colorPreference.setColor(newColor);
        dialog.dismiss();
	}
}
