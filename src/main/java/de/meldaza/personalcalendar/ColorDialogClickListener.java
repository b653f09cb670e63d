/*
 * Routes the buttons of the category dialog by view id. Cancel drops the dialog, and OK saves the
 * typed name with the colour options picked so far. The colour button opens ColorEditActivity for
 * a result with request code 3.
 */
package de.meldaza.personalcalendar;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import unnamed.CalendarStore;
import unnamed.ViewIds;

final class ColorDialogClickListener implements View.OnClickListener {

    private CalendarEventActivity activity;
    private Dialog dialog;

    ColorDialogClickListener(CalendarEventActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View p1) {
        int id = p1.getId();
        if (id == ViewIds.categoryCancel) {
            // Clearing openDialog before closing records that no category dialog is open any more.
            activity.openDialog = null;
            this.dialog.cancel();
        } else if (id == ViewIds.categoryOk) {
            activity.openDialog = null;
            activity.category = ((EditText) this.dialog.findViewById(ViewIds.categoryName)).getText().toString();
            CalendarStore store = activity.attendeeLookup;
            // The name is saved together with the activity's current colour, background and
            // hidden-title choices.
            CalendarStore.saveCategory(activity, activity.category, activity.pickedColorEvent, activity.pickedColorAsBackground, activity.pickedHideEventTitle);
            this.dialog.dismiss();
            CalendarEventActivity.refreshCategoryLabel(activity);
        } else if (id == ViewIds.categoryColor) {
            Intent intent = new Intent(activity, ColorEditActivity.class);
            intent.putExtra("colorEvent", activity.pickedColorEvent);
            intent.putExtra("categoryColor", true);
            intent.putExtra("colorAsBackground", activity.pickedColorAsBackground);
            intent.putExtra("hideEventTitle", activity.pickedHideEventTitle);
            // The current picks go out as extras; the answer comes back to the activity's result
            // handling under code 3.
            activity.startActivityForResult(intent, 3);
        }
    }
}
