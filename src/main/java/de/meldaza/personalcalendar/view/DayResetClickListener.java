/*
 * Dialog button that abandons a pending drag: it clears the drag state and both the time and day
 * offsets, then redraws the day view.
 */
package de.meldaza.personalcalendar.view;

import android.content.DialogInterface;

final class DayResetClickListener implements DialogInterface.OnClickListener {

	private DayView dayView;

	DayResetClickListener(DayView dayView) {
		this.dayView = dayView;
	}

	public final void onClick(DialogInterface dialog, int which) {
		dayView.invalidate();
		DayView.dragging = false;
		DayView.dragOffsetMillis = 0;
		DayView.dragDayOffsetMillis = 0;
	}
}
