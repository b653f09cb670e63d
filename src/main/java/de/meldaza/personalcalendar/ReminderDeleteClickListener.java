/*
 * On confirmation, deletes an event through PersonalCalendarMain.deleteEvent using the four values
 * captured at construction. It then calls onEventDeleted with the same position and dismisses the
 * dialog.
 */
package de.meldaza.personalcalendar;

import android.content.DialogInterface;

import unnamed.CalendarEvent;
import unnamed.CalendarStore;

final class ReminderDeleteClickListener implements DialogInterface.OnClickListener {
    /**
     * The fields are passed to deleteEvent unchanged and in constructor order, whatever their
     * names suggest.
     */
    private CalendarEvent calendarList;
    private int eventId;
    private int position;
    private CalendarStore reminder;

    ReminderDeleteClickListener(CalendarEvent calendarList, int eventId, int position, CalendarStore reminder) {
        this.calendarList = calendarList;
        this.eventId = eventId;
        this.position = position;
        this.reminder = reminder;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PersonalCalendarMain.deleteEvent(this.calendarList, this.eventId, this.position, this.reminder);
        PersonalCalendarMain.onEventDeleted(this.position);
        dialog.dismiss();
    }
}
