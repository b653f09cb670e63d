/*
 * Keeps the blue seek bar and the colour preview in step with typed text. Each edit is parsed to a
 * number, clamped and pushed into the blue bar, and then the preview is repainted from all three
 * bars.
 */
package de.meldaza.personalcalendar.utils;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.SeekBar;

final class BlueInputWatcher implements TextWatcher
{

	@Override
	public final void onTextChanged(CharSequence s, int start, int before,
		int count)
	{

		// Empty or non-numeric text such as "" or "abc" leaves 0 here, and a value like "300" is
		// clamped to 255 below.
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
		this.blueBar.setProgress(strColor);

		// Progress set from code reaches seek-bar listeners with fromUser false, which
		// ColorSeekListener ignores, so the preview is repainted here instead.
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

	BlueInputWatcher(ColorPreference colorPreference,
		SeekBar senderBlueBar, View previewView, SeekBar redBar,
		SeekBar greenBar)
	{
		this.blueBar = senderBlueBar;
		this.previewView = previewView;
		this.redBar = redBar;
		this.greenBar = greenBar;
	}

	private SeekBar redBar;
	private SeekBar greenBar;
	private SeekBar blueBar;
	private View previewView;
}
