/*
 * Turns pinch gestures into a scale value for the view tagged DayView.
 */
package de.meldaza.personalcalendar.view;

import android.view.ScaleGestureDetector;

public final class DayScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
	private DayView dayView;
	private float scaleFactor = 1.0f;
	private float startSpan;
	/**
	 * Screen height in pixels; a pinch that widens the span by a quarter of it adds 1 to the
	 * scale.
	 */
	private int spanUnit;

	public DayScaleListener(DayView v) {
		super();
		dayView = v;
		spanUnit = dayView.getResources().getDisplayMetrics().heightPixels;
	}
	
    @Override
    public final boolean onScale(ScaleGestureDetector stdg) {
       
		float spanDiff = stdg.getCurrentSpan() - startSpan;
		// spanUnit / 4 is integer division; with 1920 pixels, a 240-pixel widening gives 0.5, so
		// scale 1.0 becomes 1.5.
		float newDiff =  spanDiff / (spanUnit / 4);
		
        float newScale = scaleFactor + newDiff;

        return ((CalendarView) dayView.findViewWithTag("DayView")).
    			onSwipe(newScale);
    }
    
    @Override
    public final boolean onScaleBegin(ScaleGestureDetector stdg) {
       
		startSpan = stdg.getCurrentSpan();
		
        return super.onScaleBegin(stdg);
    }
    
    @Override
    public final void onScaleEnd(ScaleGestureDetector stdg) {
       
		float spanDiff = stdg.getCurrentSpan() - startSpan;
		float newDiff =  spanDiff / (spanUnit / 4);
		
        // Only the end of a gesture commits the change, so each onScale measures from the scale
        // left by the previous pinch.
        scaleFactor += newDiff;

		super.onScaleEnd(stdg);
    }
}
