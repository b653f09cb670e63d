package unnamed;

import de.meldaza.personalcalendar.R;

/** Layout of the calendar spinner rows. */
public final class LayoutIds {
    public static final int calendarSpinnerItem = R.layout.calendar_spinner_item;
}
