/*
 * Stores the sticker chosen in the icon picker on the event activity. Provider 2 keeps extraId;
 * any other provider keeps iconId.
 */
package de.meldaza.personalcalendar;

import unnamed.ChoiceListener;

final class CalendarEventPickerListener implements ChoiceListener
{
    private CalendarEventActivity activity;
    CalendarEventPickerListener(CalendarEventActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public final void onChoice(int stickerProvider, String iconId, String extraId)
    {
        activity.stickerProvider = stickerProvider;
        activity.stickerId = stickerProvider == 2 ? extraId : iconId;
    }
};
