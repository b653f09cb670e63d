/*
 * Turns fling gestures on the report screen into month navigation by calling static ReportActivity
 * methods. Double tap and long press fall through to the default handling.
 */
package de.meldaza.personalcalendar;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class ReportGestureListener extends GestureDetector.SimpleOnGestureListener {
    private ReportActivity activity;

    private ReportGestureListener(ReportActivity activity) {
        this.activity = activity;
    }

    ReportGestureListener(ReportActivity activity, byte unused) {
        this(activity);
    }

    @Override
    public final boolean onDoubleTap(MotionEvent event) {
        return super.onDoubleTap(event);
    }

    @Override
    public final void onLongPress(MotionEvent event) {
        super.onLongPress(event);
    }

    @Override
    public final boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
        try {
            float distanceX = Math.abs(start.getX() - end.getX());
            float deltaY = start.getY() - end.getY();
            float distanceY = Math.abs(start.getY() - end.getY());
            float deltaX = start.getX() - end.getX();
            // A fling counts as vertical when its horizontal travel is at most 200 px and no more
            // than its vertical travel. For example, a fling from (100,500) to (150,300) gives
            // distanceX 50, distanceY 200 and deltaY 200. A fling that travels more than 200 px on
            // both axes matches neither branch and does nothing.
            if (distanceX <= 200.0F && distanceX <= distanceY) {
                // Mostly vertical fling
                if (deltaY > 120.0F && Math.abs(velocityY) > 200.0F) {
                    // An upward swipe with deltaY over 120 and a vertical speed over 200 shows the
                    // next month. The example above with velocityY -800 qualifies.
                    ReportActivity.showNextMonth(this.activity);
                } else if (-deltaY > 120.0F && Math.abs(velocityY) > 200.0F) {
                    // A downward swipe of the same size and speed shows the previous month.
                    ReportActivity.showPreviousMonth(this.activity);
                }
            } else if (distanceY < 200.0F && distanceY <= distanceX) {
                // Mostly horizontal fling
                if (deltaX > 120.0F && Math.abs(velocityX) > 200.0F) {
                    // A leftward swipe, with the start more than 120 px right of the end, uses the
                    // alternate next-month call. A rightward swipe uses the alternate
                    // previous-month call.
                    ReportActivity.showNextMonthAlternate(this.activity);
                } else if (-deltaX > 120.0F && Math.abs(velocityX) > 200.0F) {
                    ReportActivity.showPreviousMonthAlternate(this.activity);
                }
            }
        } catch (Exception e) {
        }

        // Returns false in every case, even after navigating.
        return false;
    }
}
