package de.meldaza.personalcalendar;

import android.view.View;
import android.widget.AdapterView;

/**
 * Listens to changes in pickers and updates the time labels
 */
final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
	
	/**
	 * The calendar event activity, used to update the time labels on time change
	 */
	private CalendarEventActivity activity;
	
	/**
	 * Creates a new spinner selection listener for calendar event activity
	 * @param act the calendar event activity instance
	 */
    SpinnerSelectionListener(CalendarEventActivity act) {
    	activity = act;
    }
    
    /**
     * Left empty: no action needed
     * @param arg0 not needed
     */
    @Override
    public final void onNothingSelected(AdapterView<?> arg0) {}

    @Override
    public final void onItemSelected(final AdapterView<?> adapter, final View arg1, final int position, final long id) {
    	activity.updateTimeLabels();
    }
}
