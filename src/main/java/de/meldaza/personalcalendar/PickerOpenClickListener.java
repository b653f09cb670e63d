/*
 * Opens the icon picker inside the activity's iconPickerParent container. The picker is given the
 * current sticker provider and the sticker button. The stored ChoiceListener receives the choice
 * when the user picks.
 */
package de.meldaza.personalcalendar;

import android.view.View;
import android.view.ViewGroup;

import unnamed.ChoiceListener;
import unnamed.IconEntry;
import unnamed.ResourceIds;

final class PickerOpenClickListener implements View.OnClickListener
{
    private CalendarEventActivity activity;
    private ChoiceListener listener;
    PickerOpenClickListener(CalendarEventActivity activity, ChoiceListener listener)
    {
        this.activity = activity;
        this.listener = listener;
    }
    
    @Override
    public final void onClick(View v)
    {
        IconEntry.showPicker(activity, (ViewGroup) activity.findViewById(ResourceIds.iconPickerParent), activity.stickerProvider, activity.stickerButton, listener);
    }
}
