/*
 * When a calendar is picked in a spinner, makes it the event store's selected calendar and saves
 * it as the default_calendar preference. Both use the same key, built as the account's name, a %,
 * then its accountName.
 */
package de.meldaza.personalcalendar;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import de.meldaza.personalcalendar.view.CalendarView;

import unnamed.CalendarAccount;

final class CalendarSpinnerSelectedListener implements AdapterView.OnItemSelectedListener {
    private ArrayAdapter adapter;

    CalendarSpinnerSelectedListener(PersonalCalendarMain main, ArrayAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        // ArrayAdapter reports each row's id as its position, so the id cast to int picks the same
        // item as position.
        CalendarAccount account = (CalendarAccount) this.adapter.getItem((int) id);
        PersonalCalendarMain.eventStore.selectCalendarPath(account.getName() + "%" + account.accountName);
        SharedPreferences.Editor editor = CalendarView.preferences.edit();
        editor.putString("default_calendar", account.getName() + "%" + account.accountName);
        // commit writes synchronously, so the default is stored before the method returns.
        editor.commit();
    }

    @Override
    public final void onNothingSelected(AdapterView parent) {
    }
}
