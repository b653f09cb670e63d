package de.meldaza.personalcalendar;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import unnamed.CalendarStore;
import unnamed.ViewIds;

/**
 * Event listener that saves the choosen settings of the create calendar dialog.
 */
final class CalendarSaveListener implements DialogInterface.OnClickListener {

    /** The parent click listener. */
    private CalendarColorDialogListener parent;

    /** The dialog view to access the controls. */
    private View dialogView;

    /**
     * Constructor.
     *
     * @param parentView Reference for parent access.
     * @param calendarView Reference to access controls in the dialog.
     */
    CalendarSaveListener(CalendarColorDialogListener parentView, View calendarView) {
        parent = parentView;
        dialogView = calendarView;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
	String value = ((EditText) dialogView.findViewById(ViewIds.calendarNameText))
		.getEditableText().toString();
	String selected = ((Spinner) dialogView.findViewById(ViewIds.timeZoneSpinner)).
	        getSelectedItem().toString();
	dialog.dismiss();
	long newId = CalendarStore.createLocalCalendar(parent.activity, value, selected, parent.activity.pendingCode);
	if (newId != -1) {
	    if (PersonalCalendarMain.eventStore != null) {
	        PersonalCalendarMain.eventStore.createCalendarAdapter(0);
	        parent.activity.calendars = PersonalCalendarMain.eventStore.getCalendars();
	    }
	    parent.activity.loadCalendars();
	    parent.activity.populateCalendarsToShow();
	    parent.activity.populateCalendarsToSync();
	    parent.activity.populateCalendarColors();
	    parent.activity.setResult(5);
	}
    }
}
