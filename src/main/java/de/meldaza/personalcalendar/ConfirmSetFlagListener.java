/*
 * On a dialog button click, sets the static CalendarStore.flag to the value given at construction.
 * The clicked button index is not read.
 */
package de.meldaza.personalcalendar;

import android.content.DialogInterface;

import unnamed.CalendarStore;

final class ConfirmSetFlagListener implements DialogInterface.OnClickListener {
    private boolean flag;

    ConfirmSetFlagListener(boolean flag) {
        this.flag = flag;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        CalendarStore store = PersonalCalendarMain.eventStore;
        CalendarStore.flag = this.flag;
    }
}
