/*
 * Cancels the colour dialog. The preference gets back its previousColor, which is not persisted
 * here, and then the dialog closes.
 */
package de.meldaza.personalcalendar.utils;

import android.app.Dialog;
import android.view.View;

final class ResetColorClickListener implements View.OnClickListener
{

	@Override
	public final void onClick(final View v)
	{
		// Reset color
		this.preference.onColorChanged(this.preference.previousColor);
		// and dismiss the dialog
		this.dialog.dismiss();
	}

	ResetColorClickListener(final ColorPreference colorPreference,
		final Dialog senderDialog)
	{
		this.preference = colorPreference;
		this.dialog = senderDialog;
	}

	private Dialog dialog;
	private ColorPreference preference;
}
