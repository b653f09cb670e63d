/*
 * Saves the fling direction chosen in the dialog to default_flingDirection, then closes the
 * dialog.
 */
package de.meldaza.personalcalendar;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.RadioButton;

import de.meldaza.personalcalendar.view.CalendarView;

final class FlingDirectionSaveListener implements DialogInterface.OnClickListener {
    private RadioButton radioButton;

    FlingDirectionSaveListener(PersonalCalendarMain main, RadioButton radioButton) {
        this.radioButton = radioButton;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SharedPreferences.Editor editor = CalendarView.preferences.edit();
        // Only the vertical button is read. Checked stores vertical and unchecked stores
        // horizontal, so a state with both buttons unchecked also saves horizontal.
        if (this.radioButton.isChecked()) {
            editor.putString("default_flingDirection", "vertical");
        } else {
            editor.putString("default_flingDirection", "horizontal");
        }

        // commit is synchronous, so the preference is written before the dialog is cancelled.
        editor.commit();
        dialog.cancel();
    }
}
