/*
 * Shows the create-calendar dialog when its preference is clicked: it inflates the layout, fills
 * the time zone spinner, seeds the color button and wires the OK and Cancel buttons. The color
 * travels through activity.pendingCode, which this method resets and CalendarSaveListener later
 * reads when OK creates the calendar.
 */
package de.meldaza.personalcalendar;

import android.app.AlertDialog;
import android.graphics.Color;
import android.preference.Preference;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import java.util.TimeZone;

import unnamed.CalendarStore;
import unnamed.ResourceIds;
import unnamed.StringIds;
import unnamed.ViewIds;

/**
 * Preference click listener used to display the dialog that creates a new calendar
 * with name, time zone and color.
 */
final class CalendarColorDialogListener implements Preference.OnPreferenceClickListener {

    /** The preferences activity. */
    final CalendarPreferencesActivity activity;

    /**
     * Constructor.
     *
     * @param context The preferences activity
     */
    CalendarColorDialogListener(CalendarPreferencesActivity context) {
        activity = context;
    }

    @Override
    public final boolean onPreferenceClick(final Preference preference) {
	View calendarLayout = activity.getLayoutInflater().inflate(ResourceIds.createCalendarLayout, null);
	ArrayAdapter<String> aa = CalendarStore.createTimeZoneAdapter(activity);
	Spinner timeZoneSpinner = (Spinner) calendarLayout.findViewById(ViewIds.timeZoneSpinner);
	timeZoneSpinner.setAdapter(aa);
	int index = aa.getPosition(TimeZone.getDefault().getID());
	// getPosition returns -1 when the device zone ID is not in the adapter, so the spinner then
	// falls back to the UTC entry instead.
	timeZoneSpinner.setSelection(index < 0 ? aa.getPosition("UTC") : index);

	Button buttonCal = (Button) calendarLayout.findViewById(ViewIds.calendarColorButton);
	// Resetting pendingCode on every open keeps a color picked in an earlier dialog from reaching
	// CalendarSaveListener; the button shows the same default.
	activity.pendingCode = Color.rgb(72, 176, 92);
	buttonCal.setBackgroundColor(activity.pendingCode);
	buttonCal.setOnClickListener(new ColorButtonClickListener(this, buttonCal));


	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	builder.setView(calendarLayout)
		. setTitle(StringIds.createCalendarTitle)
		. setPositiveButton(android.R.string.ok,
		    new CalendarSaveListener(this, calendarLayout))
		. setNegativeButton(android.R.string.cancel,
		    new DismissNegativeListener(this));
	builder.create();
	builder.show();
	return true;
    }
}
