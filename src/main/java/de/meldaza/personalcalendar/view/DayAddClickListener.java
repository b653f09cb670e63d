/*
 * Dialog button that turns a dragged event into an editor session: it shifts the selected event by
 * the dragged time, opens the event editor, then clears all drag state and redraws.
 */
package de.meldaza.personalcalendar.view;

import android.content.DialogInterface;
import android.view.View;

import de.meldaza.personalcalendar.PersonalCalendarMain;

final class DayAddClickListener implements DialogInterface.OnClickListener {

	private DayView dayView;

	DayAddClickListener(DayView dayView) {
		this.dayView = dayView;
	}

	public final void onClick(DialogInterface dialog, int which) {
		// Start and end move by the same dragOffsetMillis, so the event keeps its duration; day
		// offsets are not applied here.
		CalendarView.selectedEvent.getStartCalendar().setTimeInMillis(CalendarView.selectedEvent.getStartCalendar().getTimeInMillis()
				+ DayView.dragOffsetMillis);
		CalendarView.selectedEvent.getEndCalendar().setTimeInMillis(CalendarView.selectedEvent.getEndCalendar().getTimeInMillis()
				+ DayView.dragOffsetMillis);
		((PersonalCalendarMain) dayView.context).openEventEditor(CalendarView.selectedEvent,
				CalendarView.selectedCalendar, ( CalendarView.selectedEvent != null && CalendarView.selectedEvent.isNewServer() ? -1 : 3));
		// Drag state is cleared only after the editor has been handed the shifted event.
		DayView.dragging = false;
		DayView.dragOffsetMillis = 0;
		DayView.dragDayOffsetMillis = 0;
		((View) dayView.getParent().getParent().getParent().getParent()).invalidate();
		dayView.invalidate();
	}
}
