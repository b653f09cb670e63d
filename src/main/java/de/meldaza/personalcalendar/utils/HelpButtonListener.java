/*
 * Opens a message dialog with a fixed help string when the time picker's neutral button is
 * pressed, using the owning dialog's context.
 */
package de.meldaza.personalcalendar.utils;

import android.view.View;

import de.meldaza.personalcalendar.PersonalCalendarMain;
import unnamed.StringIds;

final class HelpButtonListener implements View.OnClickListener {
    private TimePickerDialog2 dialog;
 
    HelpButtonListener(final TimePickerDialog2 timePickerDialog) {
        this.dialog = timePickerDialog;
    }
 
    @Override
    public final void onClick(final View v) {
        PersonalCalendarMain.showMessageDialog(dialog.context, null, dialog.context
            .getString(StringIds.ax), null);
    }
}
