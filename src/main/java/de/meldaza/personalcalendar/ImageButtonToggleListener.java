package de.meldaza.personalcalendar;

import android.widget.CompoundButton;
import android.widget.ImageButton;

/**
 * Listener for toggle button in sticker preference
 */
final class ImageButtonToggleListener implements CompoundButton.OnCheckedChangeListener {

    /**
     * The calendar preferences activity which called the dialog
     */
    private CalendarPreferencesActivity activity;

    /**
     * The button that must be toggled
     */
    private ImageButton toggleButton;

    /**
     * Creates a new instance of the checkbox toggle listener
     * @param act the calling preferences activity
     * @param button the button to be toggled
     */
    ImageButtonToggleListener(CalendarPreferencesActivity act, ImageButton button) {
        activity = act;
        toggleButton = button;
    }

    /**
     * Toggles button availability and resets content on disabling
     * @param buttonView the pressed button
     * @param isChecked whether button is marked as checked
     */
    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        toggleButton.setEnabled(isChecked);
        if (!isChecked) {
            activity.stickerId = "-1";
        }
    }
}
