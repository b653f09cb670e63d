/*
 * Adds a reminder row to the reminders editor on each click by calling its addReminder method with
 * the fixed strings "10" and "1".
 */
package de.meldaza.personalcalendar;

import android.view.View;

final class AddReminderClickListener implements View.OnClickListener {
    private RemindersEditActivity activity;

    AddReminderClickListener(RemindersEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.addReminder("10", "1");
    }
}
