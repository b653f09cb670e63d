/*
 * When a dialog is cancelled, sets the static CalendarStore.flag to the value given at
 * construction.
 */
package de.meldaza.personalcalendar;

import android.content.DialogInterface;

import unnamed.CalendarStore;

final class CancelSetFlagListener implements DialogInterface.OnCancelListener {
    private boolean flag;

    /**
     * ConfirmSetFlagListener sets the same static flag on a button click instead.
     */
    CancelSetFlagListener(boolean flag) {
        this.flag = flag;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        CalendarStore store = PersonalCalendarMain.eventStore;
        CalendarStore.flag = this.flag;
    }
}
