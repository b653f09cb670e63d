package de.meldaza.personalcalendar;

import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * Listens to the checkbox enable button
 */
final class CheckBoxEnableListener implements CompoundButton.OnCheckedChangeListener {

    /**
     * The checkbox that must be enabled/disabled
     */
    private CheckBox actionButton;

    /**
     * Initializes a new checkbox enable listener for calendar preferences.
     * @param actionButton checkbox button to be toggled
     */
    CheckBoxEnableListener(CalendarPreferencesActivity activity, CheckBox actionButton) {
        this.actionButton = actionButton;
    }

    /**
     * Enables/disabled the checkbox if function is toggled
     * @param button calling toggle button
     * @param isChecked whether checkbox should be enabled
     */
    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        actionButton.setEnabled(isChecked);
    }
}
