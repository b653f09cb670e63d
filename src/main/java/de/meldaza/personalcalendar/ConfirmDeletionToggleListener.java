/*
 * Stores the confirm_deletion preference from a multi-choice dialog item.
 */
package de.meldaza.personalcalendar;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import de.meldaza.personalcalendar.view.CalendarView;

final class ConfirmDeletionToggleListener implements DialogInterface.OnMultiChoiceClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
        SharedPreferences.Editor editor = CalendarView.preferences.edit();
        // The value is inverted: a checked item stores false and turns confirmation off, and an
        // unchecked item stores true.
        editor.putBoolean("confirm_deletion", !isChecked);
        editor.commit();
    }
}
