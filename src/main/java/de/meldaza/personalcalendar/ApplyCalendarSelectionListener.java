/*
 * Applies the checkbox choices from a dialog to a list of calendar accounts, then closes the
 * dialog and calls getCurrentViewObject on the main activity. An account whose entry in the
 * checked array is false is marked hidden.
 */
package de.meldaza.personalcalendar;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import java.util.ArrayList;

import unnamed.CalendarAccount;

final class ApplyCalendarSelectionListener implements View.OnClickListener {
    private PersonalCalendarMain main;
    private ArrayList list;
    private Context context;
    private boolean[] checked;
    private Dialog dialog;

    ApplyCalendarSelectionListener(PersonalCalendarMain main, ArrayList list, Context context, boolean[] checked, Dialog dialog) {
        this.main = main;
        this.list = list;
        this.context = context;
        this.checked = checked;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        // The checked array runs in step with the list, so it needs at least list.size() entries.
        // For example, checked[2] false hides account 2.
        for (int i = 0; i < this.list.size(); ++i) {
            ((CalendarAccount) this.list.get(i)).setHidden(this.context, !this.checked[i]);
        }

        this.dialog.dismiss();
        this.main.getCurrentViewObject();
    }
}
