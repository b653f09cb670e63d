/*
 * Starts a background EventFetchTask for the address typed in the dialog, passing the lower-cased
 * category and the stored value, then closes the dialog.
 */
package de.meldaza.personalcalendar;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

final class SearchStartClickListener implements View.OnClickListener {

    private CalendarEventActivity activity;
    private EditText text;
    private String category;
    private String value;
    private Dialog dialog;

    SearchStartClickListener(CalendarEventActivity activity, EditText text, String category, String value, Dialog dialog) {
        this.activity = activity;
        this.text = text;
        this.category = category;
        this.value = value;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View p1) {
        // The typed text is kept on the activity before the task starts.
        activity.addressText = this.text.getEditableText().toString();
        // The shared static focusLocked flag on PersonalCalendarMain is raised before the fetch
        // runs.
        PersonalCalendarMain.focusLocked = true;
        new EventFetchTask(activity).execute(new String[]{activity.addressText, category.toLowerCase(), value});
        this.dialog.dismiss();
    }
}
