/*
 * Sorts a fling on the event screen by how far and in which direction the finger travelled, but
 * every path returns false, so the fling is never consumed and triggers nothing. Double taps and
 * long presses fall through to the default handling.
 */
package de.meldaza.personalcalendar;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Gesture listener for the event screen; flings are detected but trigger no action
 */
final class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {

    FlingGestureListener(CalendarEventActivity activity) {}

    @Override
    public final boolean onDoubleTap(final MotionEvent event) {
       return super.onDoubleTap(event);
    }

    @Override
    public final void onLongPress(MotionEvent event) {
    	super.onLongPress(event);
    }

    @Override
    public final boolean onFling(final MotionEvent event1, final MotionEvent event2,
            final float velocityX, final float velocityY) {
        try {                   
            // sideMovementAbs below is signed, positive when the finger moved left, and
            // verticalMovement is positive when it moved up.
            float sideMovement = Math.abs(event1.getX() - event2.getX());
        	float verticalMovement = event1.getY() - event2.getY(); 
        	float verticalSideMovement = Math.abs(event1.getY() - event2.getY());
        	float sideMovementAbs = event1.getX() - event2.getX(); 
                                 
            // Mostly horizontal flings enter here and leave before the vertical checks. For
            // example, dx 150 and dy 80 fails the 200 test but passes 150 > 80.
            if (sideMovement > 200 || sideMovement > verticalSideMovement)
            {
                 if (verticalSideMovement < 200 && verticalSideMovement <= sideMovement)
                 {
                    // A directional fling needs more than 120 pixels of travel and more than 200
                    // pixels per second of horizontal speed.
                    if (sideMovementAbs > 120 && Math.abs(velocityX) > 200)
                    {
                       // right to left fling
                       return false;
                    }
                    else if (-sideMovementAbs > 120 && Math.abs(velocityX) > 200)
                    { 
                       // left to right fling
                       return false;
                    }
                 }
                 return false;
            } 
            // Reached only by mostly vertical flings.
            if (verticalMovement > 120 && Math.abs(velocityY) > 200)
            {
                // bottom to up fling
            }
            else if (-verticalMovement > 120 && Math.abs(velocityY) > 200)
            {
                // top to down fling
            }
                                 
        } catch (Exception e) {
            final String LOG_TAG = CalendarEventActivity.LOG_TAG;
            new StringBuilder("onFling failed (").append(e.getMessage()).append(")");
            
        }
        return false;
    }
}
