/*
 * Applies a preset colour picked from the dialog's grid of colours.
 */
package de.meldaza.personalcalendar.utils;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;

final class PresetColorClickListener implements AdapterView.OnItemClickListener
{

	@Override
	public final void onItemClick(final AdapterView<?> parent, final View v,
		final int position, final long id)
	{
		// The adapter must be a ColorAdapter, whose colors entry at the clicked position is the
		// chosen colour. The dialog is updated before the preference is told, and nothing is
		// persisted here.
		final int chosenColor =
			((ColorAdapter) parent.getAdapter()).colors[position];

		ColorPreference.updateDialogColor(this.dialog, chosenColor);

		this.preference.onColorChanged(chosenColor);
	}

	PresetColorClickListener(final ColorPreference colorPreference,
		final Dialog senderDialog)
	{
		this.preference = colorPreference;
		this.dialog = senderDialog;
	}

	private Dialog dialog;
	private ColorPreference preference;
}
