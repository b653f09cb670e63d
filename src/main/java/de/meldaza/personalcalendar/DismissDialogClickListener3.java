/*
 * Dismisses the dialog it was given when the view is clicked. The main activity argument is not
 * kept.
 */
package de.meldaza.personalcalendar;

import android.app.Dialog;
import android.view.View;

final class DismissDialogClickListener3 implements View.OnClickListener {
    private Dialog dialog;

    DismissDialogClickListener3(PersonalCalendarMain main, Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        this.dialog.dismiss();
    }
}
