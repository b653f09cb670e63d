/*
 * Closes the dialog it was attached to, then opens one calendar entry in the editor of whichever
 * activity hosts it.
 */
package de.meldaza.personalcalendar.view;

import android.content.Context;
import android.content.DialogInterface;

import de.meldaza.personalcalendar.PersonalCalendarMain;
import de.meldaza.personalcalendar.SearchActivity;

import unnamed.CalendarEvent;

/**
 * Dismisses the dialog and opens the entry in the calling activity.
 */
final class ContextEntryClickListener implements DialogInterface.OnClickListener {
    private Context context; private CalendarEvent entry;
    /**
     * Only the context and the entry are kept; the clicked item index is not stored.
     */
    ContextEntryClickListener(Context context, CalendarEvent entry) { this.context = context;
        this.entry = entry; }
    /**
     * The dialog is dismissed before the editor opens, whatever item was clicked.
     */
    public final void onClick(DialogInterface dialog, int which) { dialog.dismiss();
        // The editor always receives the fixed value 3 here, not the clicked index.
        if (context instanceof PersonalCalendarMain) {
            ((PersonalCalendarMain) context).openEventEditor(entry, CalendarView.selectedCalendar, 3);
        }
        if (context instanceof SearchActivity) {
           ((SearchActivity) context).launchEditor(entry, 3);
        }
    }
}
