package de.meldaza.personalcalendar;

import android.app.Dialog;
import android.view.View;
import android.widget.CompoundButton;

import unnamed.ViewIds;

/**
 * Event listener that enables / disables dependent views, depending on the currently checked items.
 */
final class EnableToggleListener implements CompoundButton.OnCheckedChangeListener {

    /** The dialog to access the views. */
    private Dialog dialog;

    /**
     * Constructor.
     *
     * @param context The preferences activity.
     * @param alertDialog The dialog used to access views.
     */
    EnableToggleListener(CalendarPreferencesActivity context, Dialog alertDialog) {
        dialog = alertDialog;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	View parentView;
	boolean value = false;
	if (buttonView.getId() == ViewIds.defaultTitleCheck) {
		parentView = dialog.findViewById(ViewIds.defaultTitleText);
		value = isChecked;
	} else if (buttonView.getId() == ViewIds.defaultTimeCheck) {
		dialog.findViewById(ViewIds.startTimeButton).setEnabled(isChecked);
		dialog.findViewById(ViewIds.endTimeButton).setEnabled(isChecked);
		parentView = dialog.findViewById(ViewIds.allDayCheck);
		value = isChecked;
	} else if (buttonView.getId() == ViewIds.allDayCheck) {
		dialog.findViewById(ViewIds.startTimeButton).setEnabled(!isChecked);
		parentView = dialog.findViewById(ViewIds.endTimeButton);
		if (!isChecked) {
			value = true;
		}
	} else {
		return;
	}
	parentView.setEnabled(value);
    }
}
