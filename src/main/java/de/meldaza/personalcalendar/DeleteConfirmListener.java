package de.meldaza.personalcalendar;

import android.app.AlertDialog;
import android.content.DialogInterface;

import de.meldaza.personalcalendar.utils.CalendarListAdapter;
import unnamed.CalendarAccount;
import unnamed.StringIds;

/**
 * Second dialog that handles the delete confirmation.
 */
final class DeleteConfirmListener implements DialogInterface.OnClickListener {

    /** The parent calendar list dialog listener. */
    final CalendarListDialogListener parent;

    /** Adapter with content. */
    private CalendarListAdapter adapter;

    /**
     * Constructor.
     *
     * @param activityListener The calendar list listener used to access the activity
     *  and the calendars.
     * @param content Adapter that contains the content.
     */
    DeleteConfirmListener(CalendarListDialogListener activityListener, CalendarListAdapter content) {
        parent = activityListener;
        adapter = content;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
	final CalendarAccount calendarAccount = (CalendarAccount) adapter.getItem(which);
	AlertDialog.Builder builder = new AlertDialog.Builder(parent.activity);
	builder.setTitle(calendarAccount.getName())
		.setMessage(StringIds.deleteCalendarMessage)
		. setCancelable(false)
		. setNegativeButton(android.R.string.no, new DeleteNoListener(this))
		. setPositiveButton(android.R.string.yes, new DeleteYesListener(this, calendarAccount, dialog));
	AlertDialog message = builder.create();
	message.show();
    }
}
