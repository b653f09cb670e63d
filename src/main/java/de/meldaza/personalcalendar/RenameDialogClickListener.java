package de.meldaza.personalcalendar;

import android.app.Dialog;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;

import unnamed.ViewIds;

/**
 * Listens to clicks in the rename category dialog
 */
final class RenameDialogClickListener implements View.OnClickListener {

    /**
     * Reference to the calendar preferences activity, used to update category if rename process has been accepted
     */
    private CalendarPreferencesActivity activity;

    /**
     * The rename dialog that must be closed when processing click
     */
    private Dialog dialog;

    /**
     * The preferences key of the renamed category
     */
    private String prefKey;

    /**
     * The preference itself that must get a new title on successful rename
     */
    private Preference preference;

    /**
     * Creates a new rename dialog listener with the specified content
     * @param act the preferences activity, used to store the new name
     * @param dialg the rename dialog
     * @param key the preferences key
     * @param pref the category preference that should receive the new title
     */
    RenameDialogClickListener(CalendarPreferencesActivity act, Dialog dialg, String key, Preference pref) {
        activity = act; dialog = dialg; prefKey = key; preference = pref;
    }

    /**
     * Saves the category name or cancels the dialog
     * @param v the clicked button
     */
    @Override
    public final void onClick(View v) {
        if (v.getId() == ViewIds.cancelButton)
            dialog.cancel();
        else if (v.getId() == ViewIds.okButton) {
            String renameText = ((EditText)dialog.findViewById(ViewIds.renameText)).getText().toString();
            PersonalCalendarMain.eventStore.renameCategory(activity, prefKey, renameText);
            preference.setTitle(renameText);
            dialog.dismiss();
        }
    }
}
