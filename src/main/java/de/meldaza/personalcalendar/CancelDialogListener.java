package de.meldaza.personalcalendar;

import android.content.DialogInterface;

/**
 * Cancel click listener that just closes the dialog.
 */
final class CancelDialogListener implements DialogInterface.OnClickListener {

    /**
     * Constructor.
     *
     * @param parent The listener for reference purposes.
     */
    CancelDialogListener(CalendarListDialogListener parent) {}

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
