package de.meldaza.personalcalendar;

import android.content.DialogInterface;

/**
 * Simple negative listener that just dismisses the dialog.
 */
final class DismissNegativeListener implements DialogInterface.OnClickListener {

    /**
     * Constructor.
     *
     * @param parent The listener. Just used for reference purposes.
     */
    DismissNegativeListener(CalendarColorDialogListener parent) {}

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
