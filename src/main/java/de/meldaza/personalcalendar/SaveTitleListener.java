package de.meldaza.personalcalendar;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

/**
 * Listener used in a dialog to verify the PGP input settings for the selected account. This method
 * reads the input and delegates to the verify method of the activity.
 */
final class SaveTitleListener implements DialogInterface.OnClickListener {

    /** Event item listener for reference. */
    private EventItemClickListener parent;

    /** Title input. */
    private EditText titleField;

    /** Checkbox if a plain text password is given. */
    private CheckBox checkBox;

    /** Plain text password input. */
    private EditText valueField;

    /**
     * Constructor.
     *
     * @param activityItem The parent listener used to access the preference activity.
     * @param titleEdit The edit field for the title input.
     * @param passwordCheck Checkbox for the password field.
     * @param passwordEdit The edit field for the plain text password.
     */
    SaveTitleListener(EventItemClickListener activityItem, EditText titleEdit,
                      CheckBox passwordCheck, EditText passwordEdit) {
        parent = activityItem;
        titleField = titleEdit;
        checkBox = passwordCheck;
        valueField = passwordEdit;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
	parent.activity.pgpAccount = titleField.getEditableText().toString();
	if (checkBox.isChecked()) {
		parent.activity.pgpPassphrase = valueField.
		        getEditableText().toString();
	} else {
            parent.activity.pgpPassphrase = null;
        }
        parent.activity.verifyPgpAccount();
    }
}
