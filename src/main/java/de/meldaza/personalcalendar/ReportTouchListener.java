/*
 * Feeds every touch on the report view to the activity's gesture detector when one exists. It
 * returns false so the view still handles the touch itself.
 */
package de.meldaza.personalcalendar;

import android.view.MotionEvent;
import android.view.View;

final class ReportTouchListener implements View.OnTouchListener {
    private ReportActivity activity;

    ReportTouchListener(ReportActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        if (this.activity.gestureDetector != null) {
            this.activity.gestureDetector.onTouchEvent(event);
        }

        return false;
    }
}
