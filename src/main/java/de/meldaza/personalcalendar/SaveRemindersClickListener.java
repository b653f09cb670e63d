/*
 * Serializes the reminder rows into one string and returns it in the reminders extra with result
 * code -1 (Activity.RESULT_OK). It then closes the reminders editor.
 */
package de.meldaza.personalcalendar;

import android.content.Intent;
import android.view.View;

final class SaveRemindersClickListener implements View.OnClickListener {
    private RemindersEditActivity activity;

    SaveRemindersClickListener(RemindersEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        String reminders = this.activity.serializeReminders();
        Intent intent = new Intent();
        intent.putExtra("reminders", reminders);
        this.activity.setResult(-1, intent);
        this.activity.finish();
    }
}
