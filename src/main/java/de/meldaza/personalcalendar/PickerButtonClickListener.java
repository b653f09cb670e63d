package de.meldaza.personalcalendar;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import unnamed.IconEntry;
import unnamed.ChoiceListener;
import unnamed.ResourceIds;

/**
 * Simple listener that opens the picker of {@link IconEntry} for the given button.
 */
final class PickerButtonClickListener implements View.OnClickListener {

    /** The preferences activity. */
    private CalendarPreferencesActivity activity;

    /** Button index. */
    private int index;

    /** Button used to trigger the picker. */
    private ImageButton button;

    /** List item used as the data holder. */
    private ChoiceListener item;

    /**
     * Constructor.
     *
     * @param context The preferences activity.
     * @param buttonIndex The index of the button.
     * @param buttonView The button used to trigger the dialog.
     * @param dataItem List item used for the data.
     */
    PickerButtonClickListener(CalendarPreferencesActivity context, int buttonIndex, ImageButton buttonView,
                              ChoiceListener dataItem) {
        activity = context;
        index = buttonIndex;
        button = buttonView;
        item = dataItem;
    }

    @Override
    public final void onClick(final View v) {
        IconEntry.showPicker(activity, (ViewGroup) activity.findViewById(ResourceIds.rootView), index, button, item);
    }
}
