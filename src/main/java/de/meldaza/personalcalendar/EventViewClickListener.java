package de.meldaza.personalcalendar;

import android.view.View;

/**
 * Click listener that shows the popup menu of the event activity for the clicked view.
 */
final class EventViewClickListener implements View.OnClickListener {

    /** The calendar event activity. */
    private CalendarEventActivity activity;

    /**
     * Constructor.
     *
     * @param context The calendar event activity context.
     */
    EventViewClickListener(CalendarEventActivity context) {
        activity = context;
    }

    @Override
    public final void onClick(View v) {
        activity.showPopupMenu(v);	
    }
}
