/*
 * Ends the event screen with result code 2, which is neither RESULT_OK (-1) nor RESULT_CANCELED
 * (0). It returns editMode and copyEvent as extras, so the caller can tell this result from a
 * cancel by its code.
 */
package de.meldaza.personalcalendar;

import android.content.Intent;
import android.view.View;

final class EventEditClickListener implements View.OnClickListener {
    private CalendarEventActivity activity;

    EventEditClickListener(CalendarEventActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        Intent intent = new Intent();
        intent.putExtra("editMode", this.activity.editMode);
        intent.putExtra("eventCopy", this.activity.copyEvent);
        this.activity.setResult(2, intent);
        this.activity.finish();
    }
}
