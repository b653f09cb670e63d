package de.meldaza.personalcalendar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import unnamed.CalendarAccount;
import unnamed.ResourceIds;
import unnamed.StringIds;
import unnamed.ViewIds;

/**
 * List item click listener used to select a calendar account. Launches a dialog
 * to ask for account and passphrase.
 */
final class EventItemClickListener implements AdapterView.OnItemClickListener {

    /** The preferences activity. */
    final CalendarPreferencesActivity activity;

    /** The dialog used to dismiss it on item click. */
    private Dialog dialog;

    /** The calendars shown in the list. */
    private ArrayList events;

    /**
     * Constructor.
     *
     * @param context The preferences activity.
     * @param eventDialog The dialog used to dismiss it on item click.
     * @param eventList The calendars shown in the list.
     */
    EventItemClickListener(CalendarPreferencesActivity context, Dialog eventDialog,
                           ArrayList eventList) {
        activity = context;
        dialog = eventDialog;
        events = eventList;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
        dialog.dismiss();
	activity.pgpSettings = (CalendarAccount) events.get(index);
	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	LayoutInflater inflater = activity.getLayoutInflater();
	View dialogView = inflater.inflate(ResourceIds.pgpDialogLayout, null);
	((TextView) dialogView.findViewById(ViewIds.pgpDialogTitle)).setText(
		activity.getString(StringIds.pgpDialogPrefix)
		+ " " + activity.pgpSettings.getName());
	final EditText pgpText = (EditText) dialogView.findViewById(ViewIds.pgpAccountText);
	final EditText pgpPassword = (EditText) dialogView.findViewById(ViewIds.pgpPassphraseText);
	CheckBox pgpCheckPassword = (CheckBox) dialogView.findViewById(ViewIds.pgpPassphraseCheck);
	pgpCheckPassword.setOnCheckedChangeListener(new TitleCheckListener(this, pgpPassword));
	if (activity.pgpSettings.getPgpAccount() != null) {
		pgpText.setText(activity.pgpSettings.getPgpAccount());
		pgpCheckPassword.setEnabled(true);
		if (activity.pgpSettings.getPassphrase() != null) {
		    pgpCheckPassword.setChecked(true);
		    pgpPassword.setText(activity.pgpSettings.getPassphrase());
		}
	}

	final CheckBox pgpCheck = pgpCheckPassword;
	builder.setView(dialogView)
	    .setPositiveButton(android.R.string.ok, new SaveTitleListener(this, pgpText, pgpCheck, pgpPassword))
	    .setNegativeButton(android.R.string.cancel, new EmptyCancelListener(this));
	AlertDialog message = builder.create();
	message.show();
    }
}
