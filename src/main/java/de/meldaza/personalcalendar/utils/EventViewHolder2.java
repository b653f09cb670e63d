/*
 * Holds one event row's text views, dividers and check box, so an adapter can refill a recycled
 * row without looking each view up again.
 */
package de.meldaza.personalcalendar.utils;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

final class EventViewHolder2 {
    TextView titleView;
    TextView timeView;
    TextView locationView;
    TextView dateView;
    TextView descriptionView;
    TextView reminderView;
    TextView attendeesView;
    TextView organizerView;
    View topDivider;
    View bottomDivider;
    CheckBox checkBox;
 
    private EventViewHolder2(final EventListAdapter3 adap) {
    }

    /**
     * This is the only constructor reachable from outside the class, because the one-argument
     * constructor is private.
     */
    EventViewHolder2(final EventListAdapter3 adap, final byte dummy) {
        this(adap);
    }
 
}
