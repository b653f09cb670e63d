/*
 * Copies a category's stored defaults into the event editor once the user agrees to apply them. Up
 * to three independent parts can apply: a title, a fixed time span with an all-day flag, and a
 * sticker icon. Each part is gated by its own flag on the CalendarInfo. All writes go straight
 * into the fields of the activity reached through the ItemChoiceClickListener that opened the
 * dialog.
 */
package de.meldaza.personalcalendar;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageButton;

import unnamed.CalendarInfo;
import unnamed.CalendarStore;
import unnamed.IconEntry;
import unnamed.ViewIds;

final class ChoiceApplyClickListener implements DialogInterface.OnClickListener {

    private ItemChoiceClickListener parent;
    private CalendarInfo info;

    ChoiceApplyClickListener(ItemChoiceClickListener parent, CalendarInfo info) {
        this.parent = parent;
        this.info = info;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (info.isPrimary()) {
            // With the primary flag set, the account-name value is used as the event title.
            parent.activity.titleField.setText(info.getAccountName());
        }
        if (info.isHidden()) {
            // The editable flag doubles as the all-day default; task screens skip the all-day box.
            boolean editable = info.isEditable();
            if (!(parent.activity instanceof CalendarTaskActivity)) {
                parent.activity.allDayCheck.setChecked(editable);
            }
            // Times are stored as "HH:mm"
            parent.activity.startCalendar.set(11, Integer.valueOf(info.getOwnerName().substring(0, 2)));
            // For "09:30", characters 0-1 give hour 9 and characters 3-4 give minute 30; field 11
            // is HOUR_OF_DAY and field 12 is MINUTE. A string shorter than five characters throws
            // here.
            parent.activity.startCalendar.set(12, Integer.valueOf(info.getOwnerName().substring(3, 5)));
            // The end time comes from the time-zone value, which is read in the same HH:mm form.
            parent.activity.endCalendar.set(11, Integer.valueOf(info.getTimeZone().substring(0, 2)));
            parent.activity.endCalendar.set(12, Integer.valueOf(info.getTimeZone().substring(3, 5)));
            parent.activity.updateTimeLabels();
            // For an all-day default the time buttons and zone controls are hidden; INVISIBLE
            // keeps their space in the layout.
            if (editable && !(parent.activity instanceof CalendarTaskActivity)) {
                parent.activity.startTimeButton.setVisibility(View.INVISIBLE);
                parent.activity.endTimeButton.setVisibility(View.INVISIBLE);
                parent.activity.timeZoneSpinner.setVisibility(View.INVISIBLE);
                parent.activity.startZoneLabel.setVisibility(View.INVISIBLE);
                parent.activity.endZoneLabel.setVisibility(View.INVISIBLE);
            }
        }
        if (info.hasSyncId()) {
            IconEntry icon = null;
            if (parent.activity.stickerButton == null) {
                // The button is looked up lazily, the first time a sticker is applied.
                parent.activity.stickerButton = (ImageButton) parent.activity.findViewById(ViewIds.stickerButton);
            }
            parent.activity.stickerId = info.getSyncId();
            parent.activity.stickerProvider = info.getAccessLevel();
            // The access level picks where the sticker id is resolved. Level 0 builds an entry
            // straight from the numeric id, level 1 reads the event cache by Integer key, and
            // level 2 reads the calendar id map by String key. Any other level, or a null cache,
            // leaves icon null, and that null is still passed on.
            switch (parent.activity.stickerProvider) {
                case 0:
                    // Integer.valueOf throws here if the sync id is not numeric.
                    icon = new IconEntry(Integer.valueOf(parent.activity.stickerId), parent.activity.stickerProvider, null, null, null, null);
                    break;
                case 1:
                    if (CalendarStore.eventCache != null) {
                        icon = (IconEntry) CalendarStore.eventCache.get(Integer.valueOf(parent.activity.stickerId));
                    }
                    break;
                case 2:
                    if (CalendarStore.calendarIdMap != null) {
                        icon = (IconEntry) CalendarStore.calendarIdMap.get(parent.activity.stickerId);
                    }
                    break;
            }
            IconEntry.showIcon(parent.activity, parent.activity.stickerProvider, icon, parent.activity.stickerButton, null);
        }
    }
}
