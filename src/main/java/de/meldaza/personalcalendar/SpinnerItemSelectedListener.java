/*
 * Reacts to a new calendar picked in the spinner by refreshing the availability options and the
 * encryption setup for that account.
 */
package de.meldaza.personalcalendar;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import unnamed.CalendarAccount;

final class SpinnerItemSelectedListener implements AdapterView.OnItemSelectedListener {

    private CalendarEventActivity activity;

    SpinnerItemSelectedListener(CalendarEventActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        CalendarAccount account = (CalendarAccount) ((Spinner)parent).getSelectedItem();
        // A selection of the same account, compared by reference, is skipped.
        if (account != activity.selectedCalendar) {
            // Availability support is read before resetAvailability runs, and selectedCalendar
            // changes only after that.
            activity.availabilityEnabled = account.supportsAvailability(activity);
            CalendarEventActivity.resetAvailability(activity, 0);
            activity.selectedCalendar = account;
            activity.setupEncryption(null);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> p1) {
    }
}
