/*
 * A preference that stores a colour as a persisted int and shows it in a swatch in its widget
 * layout. Clicking it opens a dialog, built in showColorDialog, where red, green and blue seek
 * bars, their text fields, a preview and a grid of preset colours are wired to listener objects
 * that all receive this preference. previousColor holds the colour in effect when the dialog
 * opened, and updateDialogColor pushes one colour into all the dialog controls. The default is
 * rgb(0, 105, 130) both when nothing is persisted and when the XML gives no default.
 */
package de.meldaza.personalcalendar.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import unnamed.ResourceIds;
import unnamed.StringIds;
import unnamed.ViewIds;

public class ColorPreference extends Preference {
	/**
	 * Current colour drawn in the swatch; package-visible like previousColor and context, so the
	 * listener classes given this preference can read and change them.
	 */
	int color;	
	int previousColor;	
	
	Context context;
	
	static void showColorDialog(ColorPreference preference){
		Dialog dialog = new Dialog(preference.context);
		
		// Recorded each time the dialog opens, before any control can change color.
		preference.previousColor = preference.color;
		
		dialog.setContentView(ResourceIds.colorDialog);
		dialog.setTitle(preference.context.getResources().getString(StringIds.colorDialogTitle));
		
		// The three extra option rows in the dialog layout are hidden for this preference.
		dialog.findViewById(ViewIds.extraOptionFirst).setVisibility(View.GONE);
		dialog.findViewById(ViewIds.extraOptionSecond).setVisibility(View.GONE);
		dialog.findViewById(ViewIds.extraOptionThird).setVisibility(View.GONE);
		
		SeekBar redSeek = (SeekBar) dialog.findViewById(ViewIds.redSeekBar);
		SeekBar greenSeek = (SeekBar) dialog.findViewById(ViewIds.greenSeekBar);
		SeekBar blueSeek = (SeekBar) dialog.findViewById(ViewIds.blueSeekBar);
		TextView redText = (TextView) dialog.findViewById(ViewIds.redValue);
		TextView greenText = (TextView) dialog.findViewById(ViewIds.greenValue);
		TextView blueText = (TextView) dialog.findViewById(ViewIds.blueValue);
		View preview = dialog.findViewById(ViewIds.colorPreview);
		
		//Seek bars and text fields keep each other and the preview in sync
		ColorSeekListener seekListener = new ColorSeekListener(preference, redText, greenText, blueText, preview, redSeek, greenSeek, blueSeek);
		redSeek.setOnSeekBarChangeListener(seekListener);
		greenSeek.setOnSeekBarChangeListener(seekListener);
		blueSeek.setOnSeekBarChangeListener(seekListener);
		redText.addTextChangedListener(new RedInputWatcher(preference, redSeek, preview, greenSeek, blueSeek));
		greenText.addTextChangedListener(new GreenInputWatcher(preference, greenSeek, preview, redSeek, blueSeek));
		blueText.addTextChangedListener(new BlueInputWatcher(preference, blueSeek, preview, redSeek, greenSeek));
		
		((Button) dialog.findViewById(ViewIds.applyButton)).setOnClickListener(new SaveColorClickListener(preference, redSeek, greenSeek, blueSeek, dialog));
		
		ColorGridView colorGrid = (ColorGridView) dialog.findViewById(ViewIds.colorGrid);
		// The key "pref_mainColor" selects the adapter constructor with the extra true argument;
		// every other key uses the plain one.
		if (preference.getKey().equals("pref_mainColor"))
			colorGrid.setAdapter(new ColorAdapter(preference.context, true));
		else
			colorGrid.setAdapter(new ColorAdapter(preference.context));
		colorGrid.setOnItemClickListener(new PresetColorClickListener(preference, dialog));
		
		((Button) dialog.findViewById(ViewIds.cancelButton)).setOnClickListener(new ResetColorClickListener(preference, dialog));
		
		// Initial values are set after the listeners are attached, so the text watchers and the
		// seek listener fire during this call.
		updateDialogColor(dialog, preference.color);
		dialog.show();
	}
	
	public ColorPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
	 	initialize(context);
	 } 

	public ColorPreference(Context context, AttributeSet attrs) {
		 super(context, attrs);
		 
	 	initialize(context); 
	}

	public ColorPreference(Context context) {
		 super(context);
		 
		 initialize(context);
	}

	private void initialize(Context context) {
		// The widget layout must contain the swatch view that onBindView looks up.
		setWidgetLayoutResource(ResourceIds.colorPreferenceWidget);
		
		this.context = context;
		
		color = getPersistedInt(Color.rgb(0, 105, 130));
		
		this.setOnPreferenceClickListener(new ColorPreferenceClickListener(this));
		
		setPersistent(true);
	}

	@Override
	protected void onBindView(View view){
		super.onBindView(view);
		
		View colorView = view.findViewById(ViewIds.colorSwatch);
		
		colorView.setBackgroundColor(this.color);
	}
	
	public final void setColor(int color){
		this.color = color;
		
		// notifyChanged rebinds the view, which recolours the swatch through onBindView; this
		// method does not persist the value itself.
		notifyChanged();
	}

	/** Keeps a chosen colour: persisted and drawn, when the change listener accepts it. */
	final void onColorChanged(int color){
		if (callChangeListener(color)) {
			persistInt(color);
			setColor(color);
		}
	}

	@Override
	protected boolean persistInt(int value){
		return super.persistInt(value);
	}

	

	/**
	 * Splits color into its 0–255 channels and writes each to both its text field and its seek
	 * bar, then repaints the preview with rgb, dropping alpha. Example: 0xFF006982 gives red 0,
	 * green 105, blue 130.
	 */
	static void updateDialogColor(Dialog dialog, int color){
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);
		 
		TextView editText;
		editText = (TextView) dialog.findViewById(ViewIds.redValue);
		editText.setText(String.valueOf(red));
		editText = (TextView) dialog.findViewById(ViewIds.greenValue);
		editText.setText(String.valueOf(green));
		editText = (TextView) dialog.findViewById(ViewIds.blueValue);
		editText.setText(String.valueOf(blue));
		
		SeekBar seek;
		seek = (SeekBar) dialog.findViewById(ViewIds.redSeekBar);		
		seek.setProgress(red);
		seek = (SeekBar) dialog.findViewById(ViewIds.greenSeekBar);
		seek.setProgress(green);
		seek = (SeekBar) dialog.findViewById(ViewIds.blueSeekBar);
		seek.setProgress(blue);

		
		View preview = dialog.findViewById(ViewIds.colorPreview);

		preview.setBackgroundColor(Color.rgb(red, green, blue));
		 
	}
	
	@Override 
	protected Object onGetDefaultValue(TypedArray a, int index){
		 return a.getInt(index, Color.rgb(0, 105, 130));
	 }
	
	 @Override
	 protected void onSetInitialValue(boolean restore, Object defaultValue){
		 // When restoring, the colour read in initialize is the fallback.
		 setColor(restore ? getPersistedInt(color) : (Integer) defaultValue);
	 }
}
