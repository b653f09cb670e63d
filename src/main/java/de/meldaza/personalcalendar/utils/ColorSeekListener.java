/*
 * Reacts to drags on the red, green and blue seek bars. The dragged bar's value is written to its
 * matching label, and the preview is recoloured from the current progress of all three bars.
 */
package de.meldaza.personalcalendar.utils;

import android.graphics.Color;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import unnamed.ViewIds;

final class ColorSeekListener implements SeekBar.OnSeekBarChangeListener
{

	ColorSeekListener(
		ColorPreference colorPreference, TextView redLabel,
		TextView greenLabel, TextView blueLabel, View previewView,
		SeekBar redBar, SeekBar greenBar, SeekBar blueBar)
	{
		this.redLabel = redLabel;
		this.greenLabel = greenLabel;
		this.blueLabel = blueLabel;
		this.previewView = previewView;
		this.redBar = redBar;
		this.greenBar = greenBar;
		this.blueBar = blueBar;
	}

	@SuppressWarnings("javadoc")
	@Override
	public final void onStopTrackingTouch(SeekBar seekBar)
	{
	// Do nothing

	}

	@SuppressWarnings("javadoc")
	@Override
	public final void onStartTrackingTouch(SeekBar seekBar)
	{
	// Do nothing

	}

	@SuppressWarnings("javadoc")
	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress,
		boolean fromUser)
	{
		// Only user drags get through. Progress set from code, as the input watchers do, arrives
		// with fromUser false and changes neither the labels nor the preview.
		if (fromUser)
		{
			// Each id is tested on its own and sets only the label belonging to that bar; dragging
			// green to 128 writes "128" to the green label.
			if (seekBar.getId() == ViewIds.redSeekBar)
			{
				this.redLabel.setText(String.valueOf(progress));
			}
			if (seekBar.getId() == ViewIds.greenSeekBar)
			{
				this.greenLabel.setText(String.valueOf(progress));
			}
			if (seekBar.getId() == ViewIds.blueSeekBar)
			{
				this.blueLabel.setText(String.valueOf(progress));
			}

			// The colour is rebuilt from all three bars, so a drag on one bar keeps the other two
			// channels.
			this.previewView.setBackgroundColor(Color.rgb(this.redBar.getProgress(),
				this.greenBar.getProgress(),
				this.blueBar.getProgress()));
		}
	}

	private View previewView;
	private TextView redLabel;
	private TextView greenLabel;
	private TextView blueLabel;
	private SeekBar redBar;
	private SeekBar greenBar;
	private SeekBar blueBar;
}
