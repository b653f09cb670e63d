/*
 * Closes the dialog on any button press; the activity passed in is not kept.
 */
package de.meldaza.personalcalendar.widget;

import android.content.DialogInterface;

final class DismissDialogListener implements
        DialogInterface.OnClickListener {

    DismissDialogListener(PCWidgetConfigActivity activity) {
    }

    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
