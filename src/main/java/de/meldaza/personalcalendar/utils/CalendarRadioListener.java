/*
 * Handles a tap in a single-choice calendar dialog: it clears the radio button of a freshly built
 * row for the previous clickedIndex, stores the tapped position in the preference, runs the
 * preference's positive-button handling and dismisses the dialog.
 */
package de.meldaza.personalcalendar.utils;

import android.content.DialogInterface;
import android.view.View;
import android.widget.RadioButton;

import unnamed.ViewIds;

final class CalendarRadioListener implements DialogInterface.OnClickListener {

    private CalendarListPreference preference;

    private CalendarListAdapter adapter;

    CalendarRadioListener(CalendarListPreference preference, 
    		CalendarListAdapter adapter) {
        this.preference = preference;
        this.adapter = adapter;
    }
    
    @Override
	public final void onClick(DialogInterface dialog, int which) {
        View whichView = adapter.getView(preference.clickedIndex, null, null);
        RadioButton radioBtn = (RadioButton)whichView.findViewById(ViewIds.calendarRadioButton);
        radioBtn.setSelected(false);
        // Set before onClick so the preference sees the new choice.
        preference.clickedIndex = which;
        preference.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        dialog.dismiss();
    }

}
