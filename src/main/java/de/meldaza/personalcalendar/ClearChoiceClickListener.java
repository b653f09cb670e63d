/*
 * Clears the event's category when its dialog button is pressed, dismisses the dialog, then
 * redraws the category label for the empty category.
 */
package de.meldaza.personalcalendar;

import android.content.DialogInterface;

final class ClearChoiceClickListener implements DialogInterface.OnClickListener {

    private CalendarEventActivity activity;

    ClearChoiceClickListener(CalendarEventActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.category = null;
        dialog.dismiss();
        CalendarEventActivity.refreshCategoryLabel(activity);
    }
}
