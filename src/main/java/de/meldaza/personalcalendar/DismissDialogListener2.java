/*
 * Dismisses whichever dialog reports the button press; it holds no state and ignores the button
 * index.
 */
package de.meldaza.personalcalendar;

import android.content.DialogInterface;

final class DismissDialogListener2 implements DialogInterface.OnClickListener {

    DismissDialogListener2(CalendarEventActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
