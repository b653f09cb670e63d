package de.meldaza.personalcalendar;

import android.content.DialogInterface;

import unnamed.CalendarAccount;
import unnamed.CalendarStore;

/**
 * Final confirmation listener that deletes the calendar.
 */
final class DeleteYesListener implements DialogInterface.OnClickListener {

    /** Preference listener used for reference purposes. */
    private DeleteConfirmListener parent;

    /** The calendar account that should be deleted. */
    private CalendarAccount event;

    /** First delete confirm dialog that has to be removed on success. */
    private DialogInterface dialog;

    /**
     * Constructor.
     *
     * @param listener Preference listener used for reference purposes.
     * @param calAccount The calendar account that should be removed.
     * @param parentDialog First delete confirm dialog that has to
     *  be removed on success.
     */
    DeleteYesListener(DeleteConfirmListener listener, CalendarAccount calAccount,
                      DialogInterface parentDialog) {
        parent = listener;
        event = calAccount;
        dialog = parentDialog;
    }

    @Override
    public final void onClick(DialogInterface deleteDialog, int which) {
        CalendarStore.deleteLocalCalendar(parent.parent.activity, event);
        deleteDialog.dismiss();
	parent.parent.activity.calendars = CalendarStore.loadCalendarMap(parent.parent.activity, false);
        parent.parent.activity.loadCalendars();
        parent.parent.activity.populateCalendarsToShow();
        parent.parent.activity.populateCalendarsToSync();
        parent.parent.activity.populateCalendarColors();
        parent.parent.activity.setResult(5);
        dialog.dismiss();
    }
}
