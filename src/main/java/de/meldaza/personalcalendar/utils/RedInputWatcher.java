/*
 * Keeps the red seek bar and the colour preview in step with typed text. Each edit is parsed,
 * clamped to at most 255 and pushed into the red bar, and then the preview is repainted from all
 * three bars.
 */
package de.meldaza.personalcalendar.utils;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.SeekBar;

final class RedInputWatcher implements TextWatcher
{

	@Override
	public final void onTextChanged(CharSequence s, int start, int before,
		int count)
	{
		// Empty or non-numeric text such as "" or "x" leaves 0 here, and "256" is clamped to 255
		// below.
		int strColor = 0;
		try
		{
			strColor = Integer.valueOf(s + "");
		}
		catch (NumberFormatException ignored)
		{

		}
		if (strColor > 255)
		{
			strColor = 255;
		}
		this.redBar.setProgress(strColor);
		// Progress set from code reaches seek-bar listeners with fromUser false, which
		// ColorSeekListener ignores, so the preview is repainted here.
		this.previewView.setBackgroundColor(Color.rgb(this.redBar.getProgress(),
			this.greenBar.getProgress(),
			this.blueBar.getProgress()));
	}

	@SuppressWarnings("javadoc")
	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count,
		int after)
	{
	// Do nothing

	}

	@SuppressWarnings("javadoc")
	@Override
	public final void afterTextChanged(Editable s)
	{
	// Do nothing

	}

	RedInputWatcher(final ColorPreference colorPreference,
		SeekBar senderRedBar, View previewView, SeekBar greenBar,
		SeekBar blueBar)
	{
		this.redBar = senderRedBar;
		this.previewView = previewView;
		this.greenBar = greenBar;
		this.blueBar = blueBar;
	}

	private SeekBar redBar;
	private SeekBar greenBar;
	private SeekBar blueBar;
	private View previewView;
}
