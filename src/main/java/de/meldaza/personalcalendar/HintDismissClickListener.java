/*
 * Closes a hint dialog. When a preference key is given, it also stores whether the hint shows
 * again, based on the dialog's checkbox.
 */
package de.meldaza.personalcalendar;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;

import de.meldaza.personalcalendar.view.CalendarView;

import unnamed.ViewIds;

final class HintDismissClickListener implements View.OnClickListener {
    private Dialog dialog;
    private String hintKey;

    HintDismissClickListener(Dialog dialog, String hintKey) {
        this.dialog = dialog;
        this.hintKey = hintKey;
    }

    @Override
    public final void onClick(View view) {
        boolean show = true;
        CheckBox checkBox = (CheckBox) this.dialog.findViewById(ViewIds.hintCheckBox);
        // With a null key nothing is saved and the dialog is only dismissed.
        if (this.hintKey != null) {
            // A checked box means the hint is not shown again
            SharedPreferences.Editor editor = CalendarView.preferences.edit();
            editor.putBoolean(this.hintKey, !checkBox.isChecked());
            // For hint_yearColumn in any letter case, the static showYearHint is also updated in
            // memory. A checked box gives false and an unchecked box gives true.
            if (this.hintKey.equalsIgnoreCase("hint_yearColumn")) {
                PersonalCalendarMain.showYearHint = checkBox.isChecked() ? false : show;
            }

            editor.commit();
        }

        this.dialog.dismiss();
    }
}
