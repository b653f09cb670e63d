package de.meldaza.personalcalendar;

import android.app.Dialog;
import android.view.View;

/**
 * Click listener that just dismisses the dialog without saving anything.
 */
final class DismissDialogClickListener2 implements View.OnClickListener {

    /** The dialog that should be dismissed. */
    private Dialog dialog;

    /**
     * Constructor.
     *
     * @param context The preferences activity.
     * @param eventDialog The dialog that should be dismissed.
     */
    DismissDialogClickListener2(CalendarPreferencesActivity context, Dialog eventDialog) {
        dialog = eventDialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }
}
