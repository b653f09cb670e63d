package de.meldaza.personalcalendar;

import android.content.DialogInterface;

/**
 * Refusing click listener for the delete confirmation dialog.
 */
final class DeleteNoListener implements DialogInterface.OnClickListener {

    /**
     * Constructor.
     *
     * @param parent The event listener from the previous dialog.
     *  For reference purposes only.
     */
    DeleteNoListener(DeleteConfirmListener parent) {}

    @Override
    public final void onClick(DialogInterface deleteDialog, int which) {
        deleteDialog.cancel();
    }
}
