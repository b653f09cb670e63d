package de.meldaza.personalcalendar;

import android.widget.CompoundButton;
import android.widget.EditText;

/**
 * Simple checked listener that enables the input field for the password based on the current status.
 */
final class TitleCheckListener implements CompoundButton.OnCheckedChangeListener {

    /** The change input for the password. */
    private EditText titleField;

    /**
     * Constructor.
     *
     * @param parent The listener. Only used for reference purposes.
     * @param passwordField The edit field for the password input.
     */
    TitleCheckListener(EventItemClickListener parent, EditText passwordField) {
        titleField = passwordField;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	titleField.setEnabled(isChecked);
    }
}
