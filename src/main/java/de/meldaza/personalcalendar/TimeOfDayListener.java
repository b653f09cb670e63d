package de.meldaza.personalcalendar;

import de.meldaza.personalcalendar.utils.TimeOfDayCallback;

final class TimeOfDayListener implements TimeOfDayCallback {

    private CalendarEventActivity activity;

    TimeOfDayListener(CalendarEventActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTimeSet(int h, int m) {
        // Keep the event duration when the start time moves
        long duration = activity.endCalendar.getTimeInMillis() - activity.startCalendar.getTimeInMillis();
        activity.startCalendar.set(11, h);
        activity.startCalendar.set(12, m);
        activity.endCalendar.setTime(activity.startCalendar.getTime());
        activity.endCalendar.add(14, (int) duration);
        activity.updateTimeLabels();
    }
}
