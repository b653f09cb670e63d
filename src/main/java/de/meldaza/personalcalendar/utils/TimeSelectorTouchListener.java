/*
 * Turns a finger-down on the TimeSelector dial into an hour or minute choice. The touch is
 * measured from the dial centre, and a hit inside the ring band picks one of twelve sectors. Each
 * hit redraws the selector and tells it the time changed. Every event returns true, so the view
 * keeps receiving the rest of the gesture.
 */
package de.meldaza.personalcalendar.utils;

import android.view.MotionEvent;
import android.view.View;

final class TimeSelectorTouchListener implements View.OnTouchListener {
    private TimeSelector selector;
 
    TimeSelectorTouchListener(final TimeSelector selector) {
        this.selector = selector;
    }
 
    @Override
    public final boolean onTouch(final View view, final MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // The smaller side is taken as the dial diameter, and the centre is placed at half of
            // it on both axes.
            int radius = Math.min(selector.getWidth(), selector.getHeight());
            float touchX = event.getX() - radius / 2;
            float touchY = event.getY() - radius / 2;
            double distance = Math.sqrt(Math.pow((double) touchX, 2) + Math.pow((double) touchY, 2));
            // Touches closer than 17.5% or farther than 50% of the diameter from the centre are
            // ignored.
            if (distance > 0.175f * (float) radius && distance < 0.5f * (float) radius) {
                // Inner ring selects the hour, outer ring the minute
                int position = (int) ((180.0 * Math.atan2((double) touchY, (double) touchX) / Math.PI + 180.0 + 345.0) % 360 / 30.0 + 7.0) % 12;
                if (distance < 0.333f * (float) radius) {
                    // Tapping the hour that is already chosen flips isPm.
                    if (selector.hourPos == position) {
                        selector.isPm = !selector.isPm;
                    }
                    selector.hourPos = position;
                } else {
                    // Tapping the same minute sector again steps minuteRemainder through
                    // 0,1,2,3,4,0. Picking another sector resets it to 0.
                    if (selector.minutePos == position) {
                        selector.minuteRemainder = (selector.minuteRemainder + 1) % 5;
                    } else {
                        selector.minuteRemainder = 0;
                    }
                    selector.minutePos = position;
                }
                selector.invalidate();
                TimeSelector.notifyTimeChanged(selector);
            }
            break;
        default:
            break;
        }
        return true;
    }
 
}
