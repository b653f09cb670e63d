/*
 * Date picker callback that writes the picked day into the shared static current date and applies
 * a copy of it to the view now showing.
 */
package de.meldaza.personalcalendar;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.util.Calendar;

final class DatePickerListener implements DatePickerDialog.OnDateSetListener {
private PersonalCalendarMain activity;
	
	DatePickerListener(PersonalCalendarMain activity) {
		this.activity = activity;
	}

	@Override
	public final void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		Calendar newDate = (Calendar)PersonalCalendarMain.currentDate.clone();
		// The month arrives zero-based from the picker, as Calendar.set expects, so it is passed
		// on unchanged.
		newDate.set(year, monthOfYear, dayOfMonth);
		PersonalCalendarMain.currentDate.set(year, monthOfYear, dayOfMonth);
		activity.applyDate(newDate, activity.currentView); 
	}
}
