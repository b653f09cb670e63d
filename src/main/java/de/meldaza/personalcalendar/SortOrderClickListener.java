/*
 * Saves the task sort order picked in a dialog to the static TasksView2.sortOrder and to the
 * tasksSortOrder preference, then closes the dialog.
 */
package de.meldaza.personalcalendar;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import de.meldaza.personalcalendar.view.CalendarView;
import de.meldaza.personalcalendar.view.TasksView2;

final class SortOrderClickListener implements DialogInterface.OnClickListener {
    private PersonalCalendarMain main;

    SortOrderClickListener(PersonalCalendarMain main) {
        this.main = main;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The order is stored one-based, so the first item (which 0) becomes sort order 1.
        TasksView2.sortOrder = which + 1;
        SharedPreferences.Editor editor = CalendarView.preferences.edit();
        editor.putInt("tasksSortOrder", TasksView2.sortOrder);
        editor.commit();
        // The main activity's getCurrentViewObject is called only when currentView is 9.
        if (this.main.currentView == 9) {
            this.main.getCurrentViewObject();
        }
        dialog.dismiss();
    }
}
