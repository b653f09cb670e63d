/*
 * Stores the end date picked for a recurrence rule in the activity's until field. It also shows
 * that date on the until button in the default locale's date format.
 */
package de.meldaza.personalcalendar;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.text.DateFormat;
import java.util.Calendar;

final class RuleDateSetListener implements DatePickerDialog.OnDateSetListener {
    private RuleEditActivity activity;

    RuleDateSetListener(RuleEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDateSet(DatePicker picker, int year, int month, int day) {
        // Stored as yyyyMMdd
        this.activity.until = String.format("%04d", Integer.valueOf(year))
                + String.format("%02d", Integer.valueOf(month + 1))
                + String.format("%02d", Integer.valueOf(day));
        // DatePicker months are zero-based, hence month + 1 in the string: month 0, day 5 ends in
        // 0105. Calendar.set takes the zero-based month directly.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        String text = DateFormat.getDateInstance().format(calendar.getTime());
        this.activity.untilButton.setText(text);
    }
}
