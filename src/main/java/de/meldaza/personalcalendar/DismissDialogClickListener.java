package de.meldaza.personalcalendar;

import android.app.Dialog;
import android.view.View;

/**
 * Listens to clicks and closes the dialog
 */
final class DismissDialogClickListener implements View.OnClickListener {

    /**
     * Required reference to the dialog that must be closed
     */
    private Dialog dialog;

    /**
     * Initializes a new instance of the dismiss listener with specified dialog reference
     * @param dialg the dialog to close
     */
    DismissDialogClickListener(CalendarPreferencesActivity activity, Dialog dialg) {
        dialog = dialg;
    }

    /**
     * Closes the dialog on click
     * @param v the view that has been clicked
     */
    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }
}
