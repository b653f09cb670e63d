package de.meldaza.personalcalendar;

import android.app.Dialog;
import android.view.View;

/**
 * Simple click listener of the close button in a dialog.
 */
final class CloseDialogClickListener implements View.OnClickListener {

    /** The dialog that should be dismissed with the close button. */
    private Dialog dialog;

    /**
     * Constructor.
     *
     * @param context The preferences activity.
     * @param colorDialog The dialog that has to be dismissed.
     */
    CloseDialogClickListener(CalendarPreferencesActivity context, Dialog colorDialog) {
        dialog = colorDialog;
    }

    @Override
    public final void onClick(View button) {
        dialog.dismiss();
    }
}
