/*
 * On dialog confirm, copies the chosen list into the static CalendarStore.selectedCategories, then
 * calls getCurrentViewObject on the main activity.
 */
package de.meldaza.personalcalendar;

import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

import unnamed.CalendarStore;

final class SaveCalendarListListener implements DialogInterface.OnClickListener {
    private ArrayList list;
    private Context context;

    SaveCalendarListListener(ArrayList list, Context context) {
        this.list = list;
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        CalendarStore store = PersonalCalendarMain.eventStore;
        // A shallow clone is stored, so later changes to the dialog's list leave the saved
        // selection unchanged. The context must be a PersonalCalendarMain for the cast that
        // follows.
        CalendarStore.selectedCategories = (ArrayList) this.list.clone();
        ((PersonalCalendarMain) this.context).getCurrentViewObject();
    }
}
