/*
 * Handles a click on a dialog item for one calendar entry: outside edit mode it opens the entry in
 * an editor, in edit mode it passes the entry to the delete dialog. The hosting context decides
 * which activity receives the call, and the index of the clicked item is forwarded unchanged on
 * both paths.
 */
package de.meldaza.personalcalendar.view;

import android.content.Context;
import android.content.DialogInterface;

import de.meldaza.personalcalendar.PersonalCalendarMain;
import de.meldaza.personalcalendar.SearchActivity;

import unnamed.CalendarEvent;
import unnamed.CalendarStore;

/**
 * Opens the entry or shows the delete dialog, depending on the mode.
 */
final class ConditionalEntryClickListener implements DialogInterface.OnClickListener {
    /**
     * All state is fixed at construction; the listener stays bound to this entry and context.
     */
    private boolean editMode; private Context context; private CalendarEvent entry;
    private int position; private CalendarStore options;
    /**
     * The position is only read on the delete path; the edit path does not use it.
     */
    ConditionalEntryClickListener(boolean editMode, Context context, CalendarEvent entry, int pos, CalendarStore options) {
        this.editMode = editMode; this.context = context; this.entry = entry;
        this.position = pos; this.options = options;
    }
    /**
     * The index of the clicked dialog item is passed on as is, so its meaning is set by the editor
     * or delete dialog that receives it.
     */
    public final void onClick( DialogInterface dialog, int which ) {
        if (!editMode) {
            // The two instanceof checks are independent, so a context that is neither activity
            // makes the click do nothing.
            if (context instanceof PersonalCalendarMain) {
                ((PersonalCalendarMain) context).openEventEditor(entry, CalendarView.selectedCalendar, which);
            }
            if (context instanceof SearchActivity) {
                ((SearchActivity)context).launchEditor(entry, which);
            }
        } else {
            // Both activity types use the same static delete dialog in the main activity, with the
            // same entry, position, item index and store.
            if (context instanceof PersonalCalendarMain) PersonalCalendarMain.showDeleteDialog((PersonalCalendarMain)context, entry, position, which, options);
            if (context instanceof SearchActivity) PersonalCalendarMain.showDeleteDialog((SearchActivity)context, entry, position, which, options);
        }
    }
}
