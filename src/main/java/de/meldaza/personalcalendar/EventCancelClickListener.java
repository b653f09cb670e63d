/*
 * Ends the event screen with result code 0 (Activity.RESULT_CANCELED). It hands the activity's
 * copyEvent back in the eventCopy extra.
 */
package de.meldaza.personalcalendar;

import android.content.Intent;
import android.view.View;

final class EventCancelClickListener implements View.OnClickListener {
    private CalendarEventActivity activity;

    EventCancelClickListener(CalendarEventActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        Intent intent = new Intent();
        intent.putExtra("eventCopy", this.activity.copyEvent);
        this.activity.setResult(0, intent);
        this.activity.finish();
    }
}
