/*
 * Handles both buttons of the category defaults dialog: Cancel cancels it, while Save writes the
 * checkbox and title states plus the time and sticker values held on the activity into
 * categoryPrefs, then asks CalendarStore to reload that category and dismisses the dialog.
 */
package de.meldaza.personalcalendar;

import unnamed.CalendarStore;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import unnamed.ViewIds;

/**
 * Click listener for the save or cancel button in the category defaults dialog.
 */
final class SaveDefaultsClickListener implements View.OnClickListener {

    /** The preferences activity. */
    private CalendarPreferencesActivity activity;

    /** The dialog used to read the input. */
    private Dialog dialog;

    /** The category preference entry. */
    private Preference preference;

    /**
     * Constructor.
     *
     * @param context The preferences activity.
     * @param alertDialog The dialog used to access views.
     * @param pref The category that should be updated.
     */
    SaveDefaultsClickListener(CalendarPreferencesActivity context, Dialog alertDialog, Preference pref) {
        activity = context;
        dialog = alertDialog;
        preference = pref;
    }

    @Override
    public final void onClick(View v) {
        // Both buttons share this listener, so the view ID picks the action; a click from any
        // other view does nothing.
        if (v.getId() == ViewIds.cancelButton) {
            dialog.cancel();
        } else if (v.getId() == ViewIds.saveButton) {
            SharedPreferences.Editor editor = activity.categoryPrefs.edit();
            // Every key is the category's title plus a suffix, so title Work stores
            // Work_defaultTitle, Work_defaultTimeEnabled and so on, and two categories with the
            // same title share one set of entries.
            editor.putBoolean((String) preference.getTitle() + "_defaultTitleEnabled",
                    ((CheckBox) dialog.findViewById(ViewIds.defaultTitleCheck)).isChecked());
	    editor.putString((String) preference.getTitle() + "_defaultTitle",
                    ((EditText) dialog.findViewById(ViewIds.defaultTitleText)).getText().toString());
            editor.putBoolean((String) preference.getTitle() + "_defaultTimeEnabled",
                    ((CheckBox) dialog.findViewById(ViewIds.defaultTimeCheck)).isChecked());
            editor.putBoolean((String) preference.getTitle() + "_defaultAllDay",
                    ((CheckBox) dialog.findViewById(ViewIds.allDayCheck)).isChecked());
            // Times come from the activity fields that StartTimeSetListener and EndTimeSetListener
            // fill, zero-padded as HH:MM, so hour 9 and minute 5 store "09:05".
            editor.putString((String) preference.getTitle() + "_defaultStartTime",
                    String.format("%02d:%02d", activity.startHour, activity.startMinute));
            editor.putString((String) preference.getTitle() + "_defaultEndTime",
                    String.format("%02d:%02d", activity.endHour, activity.endMinute));
            editor.putString((String) preference.getTitle() + "_defaultSticker", activity.stickerId);
            editor.putInt((String) preference.getTitle() + "_defaultStickerProvider", activity.stickerProvider);
            // commit writes synchronously, so the saved values are already stored when
            // loadCategory runs next.
            editor.commit();
            CalendarStore.loadCategory(activity, (String) preference.getTitle());
            dialog.dismiss();
        }
    }
}
