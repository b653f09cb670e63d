/*
 * Gives the event editor's arrays and layouts names of their own. Each constant is simply the
 * matching R resource id, so the editor code can refer to these names rather than to R directly.
 */
package unnamed;

import de.meldaza.personalcalendar.R;

/** Arrays and layouts of the event editor. */
public final class CalendarResources {
    public static final int attendeeColumnTitles = R.array.attendeeColumnTitles;
    public static final int attendeeRelationships = R.array.attendeeRelationships;
    public static final int attendeeStatuses = R.array.attendeeStatuses;
    public static final int availabilityBusyFree = R.array.availabilityBusyFree;
    public static final int availabilityOptions = R.array.availabilityOptions;
    public static final int calendarSpinnerItem = R.layout.calendar_spinner_item;
    public static final int colorPickDialog = R.layout.color_pick_dialog;
    public static final int eventEditLayout = R.layout.event_edit_layout;
    public static final int repeatFrequencies = R.array.repeatFrequencies;
    public static final int taskEditLayout = R.layout.task_edit_layout;
    public static final int weatherLocationDialog = R.layout.weather_location_dialog;
}
