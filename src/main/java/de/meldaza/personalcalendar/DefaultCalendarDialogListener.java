/*
 * On a dialog click, closes that dialog and opens a new one holding a spinner of the event store's
 * calendars. The spinner starts on the calendar saved under default_calendar, if there is one.
 * Later picks go to CalendarSpinnerSelectedListener, which stores them. The new dialog's neutral
 * button leads on to the fling direction dialog through FlingDirectionDialogListener.
 */
package de.meldaza.personalcalendar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import de.meldaza.personalcalendar.view.CalendarView;

import unnamed.CalendarStore;
import unnamed.ResourceIds;
import unnamed.StringIds;
import unnamed.ViewIds;

final class DefaultCalendarDialogListener implements DialogInterface.OnClickListener {
    private PersonalCalendarMain main;

    DefaultCalendarDialogListener(PersonalCalendarMain main) {
        this.main = main;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The calling dialog is cancelled first so the new one replaces it rather than stacking on
        // top.
        dialog.cancel();
        PersonalCalendarMain main = this.main;
        Context context = this.main;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        View view = inflater.inflate(ResourceIds.defaultCalendarLayout,
                (ViewGroup) main.findViewById(ResourceIds.dialogRoot));
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        builder.setNeutralButton(StringIds.flingDirectionButton, new FlingDirectionDialogListener(main));
        Spinner spinner = (Spinner) view.findViewById(ViewIds.calendarSpinner);
        ArrayAdapter adapter = PersonalCalendarMain.eventStore.createCalendarAdapter(400);
        spinner.setAdapter(adapter);
        String defaultCalendar = CalendarView.preferences.getString("default_calendar", null);
        if (defaultCalendar != null) {
            // The preference holds a name%accountName key. findCalendarByName turns it back into
            // the matching calendar object so that getPosition can find its row in the adapter.
            spinner.setSelection(adapter.getPosition(
                    CalendarStore.findCalendarByName(defaultCalendar, PersonalCalendarMain.eventStore.getCalendars())));
        }

        // From here on each pick in the spinner saves a new default calendar and selects it in the
        // event store.
        spinner.setOnItemSelectedListener(new CalendarSpinnerSelectedListener(main, adapter));
        builder.create().show();
    }
}
