/*
 * Dialog button that commits a drag as a move: it shifts the selected event by the dragged time
 * plus whole days or weeks, stores it again through the event source, then clears the drag state
 * and redraws.
 */
package de.meldaza.personalcalendar.view;

import android.content.DialogInterface;
import android.text.format.DateUtils;
import android.view.View;

final class DayShiftClickListener implements DialogInterface.OnClickListener {

	private DayView dayView;

	DayShiftClickListener(DayView dayView) {
		this.dayView = dayView;
	}

	public final void onClick(DialogInterface dialog, int which) {
		// In calendar mode 4 each day step is a week; e.g. dragDayOffsetMillis 2 there adds 2 *
		// WEEK_IN_MILLIS on top of dragOffsetMillis.
		long dateRange = (dayView.getCalendarMode() == 4 ?
				DateUtils.WEEK_IN_MILLIS : DateUtils.DAY_IN_MILLIS);
        long dayOffsetMillis = DayView.dragDayOffsetMillis * dateRange;
		CalendarView.selectedEvent.getStartCalendar().setTimeInMillis(CalendarView.selectedEvent.getStartCalendar().getTimeInMillis()
				+ DayView.dragOffsetMillis + dayOffsetMillis);
		CalendarView.selectedEvent.getEndCalendar().setTimeInMillis(CalendarView.selectedEvent.getEndCalendar().getTimeInMillis()
				+ DayView.dragOffsetMillis + dayOffsetMillis);
		// The old entry is removed before the shifted one is saved.
		dayView.eventSource.removeEvent(CalendarView.selectedEvent, true);
		dayView.eventSource.saveEvent(CalendarView.selectedEvent, 1);
		DayView.dragging = false;
		DayView.dragOffsetMillis = 0;
		DayView.dragDayOffsetMillis = 0;
		((View) dayView.getParent().getParent().getParent().getParent()).invalidate();
		dayView.invalidate();
		// Mode 6 also shows a month view, which must redraw with the moved event.
		if(dayView.getCalendarMode() == 6) {
			dayView.getMonthView().invalidate();
		}
	}
}
