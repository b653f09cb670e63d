/*
 * Removes a reminder row from the reminders layout when a view inside that row is clicked.
 */
package de.meldaza.personalcalendar;

import android.view.View;
import android.widget.LinearLayout;

final class RemoveReminderClickListener implements View.OnClickListener {
    private LinearLayout layout;

    RemoveReminderClickListener(RemindersEditActivity activity, LinearLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void onClick(View view) {
        // The clicked view's direct parent must be a LinearLayout row held by layout, or the cast
        // fails.
        LinearLayout row = (LinearLayout) view.getParent();
        this.layout.removeView(row);
    }
}
