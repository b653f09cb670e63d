/*
 * Takes the category picked from a list dialog and stores it on the activity. When that category
 * carries a title, time or sticker default, it asks whether to apply them through
 * ChoiceApplyClickListener.
 */
package de.meldaza.personalcalendar;

import android.app.AlertDialog;
import android.content.DialogInterface;

import unnamed.CalendarInfo;
import unnamed.CalendarStore;
import unnamed.StringIds;

final class ItemChoiceClickListener implements DialogInterface.OnClickListener {

    final CalendarEventActivity activity;
    private CharSequence[] sequences;

    ItemChoiceClickListener(CalendarEventActivity activity, CharSequence[] sequences) {
        this.activity = activity;
        this.sequences = sequences;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.category = (String) sequences[which];
        CalendarStore lookup = activity.attendeeLookup;
        CalendarInfo info = CalendarStore.getSourceByName(activity.category);
        // When none of the three defaults exist, no question is asked.
        if (info.isPrimary() || info.isHidden() || info.hasSyncId()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(activity.getString(StringIds.applyCategoryDefaults));
            builder.setPositiveButton(android.R.string.ok, new ChoiceApplyClickListener(this, info));
            builder.setNegativeButton(android.R.string.no, new IgnoreClickListener(this));
            builder.show();
        }
        // The list dialog closes and the label updates right away, even while the defaults
        // question is still open.
        dialog.dismiss();
        CalendarEventActivity.refreshCategoryLabel(activity);
    }
}
