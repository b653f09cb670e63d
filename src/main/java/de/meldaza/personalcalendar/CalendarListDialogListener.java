package de.meldaza.personalcalendar;

import android.app.AlertDialog;
import android.preference.Preference;

import java.util.ArrayList;
import java.util.Collection;

import de.meldaza.personalcalendar.utils.CalendarListAdapter;
import unnamed.CalendarAccount;
import unnamed.ResourceIds;
import unnamed.StringIds;

/**
 * Preference click listener used to display the list of removable calendars
 * so that one of them can be deleted.
 */
final class CalendarListDialogListener implements Preference.OnPreferenceClickListener {

    /** The preferences activity. */
    final CalendarPreferencesActivity activity;

    /**
     * Constructor.
     *
     * @param context The preferences activity
     */
    CalendarListDialogListener(CalendarPreferencesActivity context) {
        activity = context;
    }

    @Override
    public final boolean onPreferenceClick(final Preference preference) {
        final ArrayList<CalendarAccount> deviceCals = new ArrayList<CalendarAccount>();
        Collection<CalendarAccount> caCollection;
        try {
	    caCollection = activity.calendars.values();
	} catch (Exception e) {
	    // Calendars were not available; reload them from the event store.
	    PersonalCalendarMain.eventStore.createCalendarAdapter(0);
	    activity.calendars = PersonalCalendarMain.eventStore.getCalendars();
	    caCollection = activity.calendars.values();
	}
	for (CalendarAccount deviceCalendar : caCollection) {
	    if (deviceCalendar.isSyncAdapter()) {
	        deviceCals.add(deviceCalendar);
	    }
	}
	final CalendarListAdapter deviceAdapter = new CalendarListAdapter(activity,
		ResourceIds.calendarListItemLayout, deviceCals, -1);
	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	builder.setTitle(StringIds.deleteCalendarTitle)
		. setSingleChoiceItems(deviceAdapter, -1,
		    new DeleteConfirmListener(this, deviceAdapter))
		. setNegativeButton(android.R.string.cancel, new CancelDialogListener(this));
	builder.create();
	builder.show();
	return true;
    }
}
