/*
 * Deletes one attendee of an event from the calendar provider once the removal dialog is
 * confirmed. The attendee's email is the "Second" entry of the map at the stored position in the
 * parent's items. On API level 14 and later the public Attendees URI is used; otherwise an
 * attendees path is appended to the store's calendar URI.
 */
package de.meldaza.personalcalendar;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;

import java.util.HashMap;

import unnamed.CalendarStore;

final class AttendeeRemoveListener implements DialogInterface.OnClickListener {

    private AttendeeLongClickListener parent;
    private int position;

    AttendeeRemoveListener(AttendeeLongClickListener parent, int position) {
        this.parent = parent;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Uri uri;
        String email = (String) ((HashMap)parent.items.get(position)).get("Second");
        CalendarStore lookup = parent.activity.attendeeLookup;
        int id = parent.eventId;
        if (Build.VERSION.SDK_INT >= 14) {
            uri = CalendarContract.Attendees.CONTENT_URI;
            // The email goes in as a bound argument, while the int event id is concatenated into
            // the selection.
            lookup.context.getContentResolver().delete(uri, "event_id=" + id + " AND attendeeEmail=?", new String[]{email});
        } else {
            uri = Uri.parse(CalendarStore.getCalendarUri() + "/attendees");
            lookup.context.getContentResolver().delete(uri, "event_id=" + id + " AND attendeeEmail=?", new String[]{email});
        }
    }
}
