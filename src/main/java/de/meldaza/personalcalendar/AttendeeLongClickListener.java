/*
 * Handles a long press on an attendee row by asking in a dialog whether to remove that attendee.
 * Confirming hands the row's index to AttendeeRemoveListener, which reads the items list and event
 * id kept here. Declining does nothing.
 */
package de.meldaza.personalcalendar;

import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import unnamed.StringIds;

final class AttendeeLongClickListener implements View.OnLongClickListener {

    final CalendarEventActivity activity;
    private LinearLayout layout;
    final ArrayList items;
    final int eventId;

    AttendeeLongClickListener(CalendarEventActivity activity, LinearLayout layout, ArrayList items, int eventId) {
        this.activity = activity;
        this.layout = layout;
        this.items = items;
        this.eventId = eventId;
    }

    @Override
    public boolean onLongClick(View v) {
        // Each attendee occupies two child views in the layout
        int index = layout.indexOfChild(v) / 2;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(StringIds.removeAttendee)
        .setPositiveButton(android.R.string.ok, new AttendeeRemoveListener(this, index))
        .setNegativeButton(android.R.string.no, new NoOpClickListener2(this));
        builder.create();
        builder.show();
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }
}
