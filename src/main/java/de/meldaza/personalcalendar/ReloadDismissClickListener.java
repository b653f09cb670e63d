/*
 * Closes its dialog and then calls the activity's static showColorDialog and refreshCategoryLabel
 * helpers, in that order.
 */
package de.meldaza.personalcalendar;

import android.content.DialogInterface;

final class ReloadDismissClickListener implements DialogInterface.OnClickListener {

    private CalendarEventActivity activity;

    ReloadDismissClickListener(CalendarEventActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        CalendarEventActivity.showColorDialog(activity);
        CalendarEventActivity.refreshCategoryLabel(activity);
    }
}
