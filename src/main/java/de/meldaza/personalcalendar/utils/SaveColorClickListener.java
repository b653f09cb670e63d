/*
 * Commits the colour built from the three seek bars: it is persisted, reported to the preference,
 * and then the dialog closes.
 */
package de.meldaza.personalcalendar.utils;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.widget.SeekBar;

final class SaveColorClickListener implements View.OnClickListener
{

	@Override
	public final void onClick(View v)
	{
		// Bars at 255, 128 and 0 give 0xFFFF8000, since Color.rgb sets alpha to 255.
		final int chosenColor = Color.rgb(this.redBar.getProgress(),
			this.greenBar.getProgress(),
			this.blueBar.getProgress());

		// Persisting comes first, so the stored value already matches when onColorChanged runs.
		this.preference.persistInt(chosenColor);

		this.preference.onColorChanged(chosenColor);

		this.dialog.dismiss();
	}

	SaveColorClickListener(final ColorPreference colorPreference,
		SeekBar senderRedBar, SeekBar senderGreenBar, SeekBar senderBlueBar,
		final Dialog senderDialog)
	{
		this.preference = colorPreference;
		this.redBar = senderRedBar;
		this.greenBar = senderGreenBar;
		this.blueBar = senderBlueBar;
		this.dialog = senderDialog;
	}

	private SeekBar redBar;
	private SeekBar greenBar;
	private SeekBar blueBar;
	private ColorPreference preference;
	private Dialog dialog;
}
