/*
 * Dialog button handler that switches off the exit confirmation in the stored preferences and then
 * finishes the activity.
 */
package de.meldaza.personalcalendar;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import de.meldaza.personalcalendar.view.CalendarView;

final class ExitConfirmListener implements DialogInterface.OnClickListener {
	
	private PersonalCalendarMain activity;
	
	ExitConfirmListener(PersonalCalendarMain activity){
		this.activity = activity;
	}		

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		SharedPreferences.Editor editor = CalendarView.preferences.edit();
		editor.putBoolean("confirm_exit", false);
		// commit writes synchronously, so the disabled setting is stored before finish() starts
		// tearing the activity down.
		editor.commit();
		activity.finish();
	}
}
