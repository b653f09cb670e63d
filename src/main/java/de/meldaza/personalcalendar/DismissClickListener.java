/*
 * Closes the dialog given at construction on any click of the view it is attached to; the activity
 * argument is not kept.
 */
package de.meldaza.personalcalendar;

import android.app.Dialog;
import android.view.View;

final class DismissClickListener implements View.OnClickListener {

    private Dialog dialog;

    DismissClickListener(CalendarEventActivity activity, Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View p1) {
        this.dialog.dismiss();
    }
}
