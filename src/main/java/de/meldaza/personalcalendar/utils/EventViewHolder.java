/*
 * Holds one event row's container, icon, text views and dividers, so an adapter can refill a
 * recycled row without repeated view lookups.
 */
package de.meldaza.personalcalendar.utils;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class EventViewHolder {
    View container;
    ImageView iconView;
    TextView titleView;
    TextView timeView;
    TextView locationView;
    TextView dateView;
    TextView descriptionView;
    TextView reminderView;
    TextView attendeesView;
    View topDivider;
    View bottomDivider;

    private EventViewHolder(final EventListAdapter2 adap) {
    }

    /**
     * This is the only constructor reachable from outside the class, because the one-argument
     * constructor is private.
     */
    EventViewHolder(final EventListAdapter2 adap, final byte dummy) {
        this(adap);
    }

}
