/*
 * Turns flings on a date view into calendar navigation, but only while that view is in mode 6. A
 * fling is judged mostly vertical or mostly horizontal from the start and end points, then must
 * pass distance and speed limits before a swipe callback or a view switch on the main activity is
 * made. Long presses and flings both clear the shared tap count.
 */
package de.meldaza.personalcalendar.view;

import android.view.GestureDetector;
import android.view.MotionEvent;

import de.meldaza.personalcalendar.PersonalCalendarMain;

/** GestureListener for swipe */
final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

    /**
     * Source of both the view mode and the context that receives the swipe callbacks.
     */
    private DateView dateView;

    private SwipeGestureListener(DateView dateView ) { super(); this.dateView = dateView; } // <init>

    /**
     * The byte argument is not read; construction only delegates to the private constructor.
     */
    SwipeGestureListener(DateView dateView, byte marker) { this(dateView); } // <init>

    /**
     * Keeps the default behaviour, which does not consume the double tap.
     */
    @Override
    public final boolean onDoubleTap(MotionEvent ev) {
        return super.onDoubleTap(ev);
    } // onDoubleTap

    @Override
    public final void onLongPress(MotionEvent event) {
        // The tap count is cleared before the default long-press handling runs.
        dateView.resetTapCount();
        super.onLongPress(event);
    } // onLongPress

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // The shared tap count is cleared for every fling, even outside mode 6.
        CalendarView.tapCount = 0;
        int viewMode = dateView.getViewMode();

        try {
            // In any other mode the fling is ignored apart from the tap count reset.
            if (viewMode == 6) {
                float diffX = Math.abs(e1.getX() - e2.getX());
                float diffY1 = e1.getY() - e2.getY();
                float diffY = Math.abs(e1.getY() - e2.getY());
                float diffX1 = e1.getX() - e2.getX();
                // Drift of 200 or less across, and no more across than along, counts as vertical.
                // Example: from (300,500) to (320,300) gives 20 across and 200 along, so with an
                // upward speed above 200 this is a swipe up.
                if (diffX <= SWIPE_MAX_OFF_PATH && diffX <= diffY) {
                    // Vertical swipes act only when the shared fling direction is vertical.
                    if (CalendarView.flingDirection.equals("vertical")) {
                        // Start below end on screen means the finger moved upward; more than 120
                        // pixels and over 200 speed are both needed.
                        if (diffY1 > SWIPE_MIN_DISTANCE_LONG && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                            ((PersonalCalendarMain) dateView.context).onSwipeUp();
                        } else if ((-diffY1) > SWIPE_MIN_DISTANCE_LONG && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                            ((PersonalCalendarMain) dateView.context).onSwipeDown();
                        }
                    }
                } else if (diffY < SWIPE_MAX_OFF_PATH) {
                    // Reached when drift across exceeds 200 or exceeds drift along, with vertical
                    // drift under 200. Example: from (400,300) to (250,280) gives 150 across and
                    // 20 vertical, a leftward horizontal swipe.
                    if (diffY <= diffX) {
                        // With a horizontal fling direction, left and right swipes go to the swipe
                        // callbacks.
                        if (CalendarView.flingDirection.equals("horizontal")) {
                            if (diffX1 > SWIPE_MIN_DISTANCE_LONG && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                                ((PersonalCalendarMain) dateView.context).onSwipeLeft();
                            } else if ((-diffX1) > SWIPE_MIN_DISTANCE_LONG && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                                ((PersonalCalendarMain) dateView.context).onSwipeRight();
                            }
                        } else {
                            // Otherwise a left swipe switches to view 1 and a right swipe to the
                            // preferred view mode.
                            if (diffX1 > SWIPE_MIN_DISTANCE_LONG && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                                ((PersonalCalendarMain) dateView.context).switchToView(1);
                            } else if ((-diffX1) > SWIPE_MIN_DISTANCE_LONG && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
                                ((PersonalCalendarMain) dateView.context).switchToView(CalendarView.preferredViewMode);
                        }

                    }
                }
            }
        } catch (Exception e) {
            // Any exception raised while judging or dispatching the fling is caught here, so it
            // never leaves this method.
            new StringBuilder("onFling failed (").append(e.getMessage()).append(")");
        }
        // Always reports the fling as not consumed.
        return false;
    }// onFling

    /**
     * Largest drift in pixels allowed in the cross direction.
     */
    private static final int SWIPE_MAX_OFF_PATH = 200;
    /**
     * Smallest travel in pixels along the swipe direction.
     */
    private static final int SWIPE_MIN_DISTANCE_LONG = 120;
    /**
     * Smallest speed, in the units the gesture detector reports, along the swipe direction.
     */
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

} // SwipeGestureListener
