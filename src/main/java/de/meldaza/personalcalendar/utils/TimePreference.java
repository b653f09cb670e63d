/*
 * Preference that stores a time of day as an "H:MM" string. init reads any persisted value,
 * defaulting to "1:00", and installs a click listener. showTimePicker parses the string into a
 * 24-hour TimePickerDialog. That dialog's listener formats the picked time, updates the text shown
 * in the widget and persists it.
 */
package de.meldaza.personalcalendar.utils;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import unnamed.ResourceIds;
import unnamed.ViewIds;

public class TimePreference extends Preference {
	
	String time;
	
	Context context;
	
	// opens a picker for the stored "hour:minute" value, falling back to 1:00
	static void showTimePicker(TimePreference preference) {
		try {
			// The hour is the text before the first colon and the minute the text after it, so
			// "9:05" opens the picker at 9 and 5.
			new TimePickerDialog(preference.context, preference.timeSetListener,
					Integer.valueOf(preference.time.substring(0, preference.time.indexOf(":"))).intValue(),
					Integer.valueOf(preference.time.substring(preference.time.indexOf(":") + 1)).intValue(), true).show();
		} catch (NumberFormatException e) {
			new TimePickerDialog(preference.context, preference.timeSetListener, 1, 0, true).show();
		}
	}
	
	public TimePreference(Context context) {
	    super(context);
	    init(context);
	}

	public TimePreference(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    init(context);
	}

	public TimePreference(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    init(context);
	}
	
	TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			
			
			// Only minutes are zero-padded: 7 h 5 min becomes "7:05" and 14 h 30 min becomes
			// "14:30".
			setTime(String.valueOf(hourOfDay) + ":" + (minute < 10 ? "0" : "") + String.valueOf(minute));
			
			persistString(time);
	
			
		}
	};
	
	private void init(Context context){
		setWidgetLayoutResource(ResourceIds.timePreferenceWidget);
		
		this.context = context;
		
		time = getPersistedString("1:00");
		
		this.setOnPreferenceClickListener(new TimePreferenceClickListener(this));
	    
	    setPersistent(true);
		
		
	}
	
	@Override
	protected void onBindView(View view) {
	    super.onBindView(view);

	    TextView textView = (TextView) view.findViewById(ViewIds.timeText);
	    
	    textView.setText(time);
	}    

	public final void setTime(String time) {
	        this.time = time;
	        // notifyChanged makes the preference list rebind, which runs onBindView and shows the
	        // new text.
	        notifyChanged();
	}
	
	@Override 
	  protected Object onGetDefaultValue(TypedArray ta, int index) { 
	    String dValue = ta.getString(index); 

	    return dValue; 
	}

	@Override
	  protected void onSetInitialValue(boolean restore, Object defaultValue) { 
	   // On restore the persisted string wins, with the current field as fallback; otherwise the
	   // XML default is used as given.
	   setTime(restore ? getPersistedString(time) : (String) defaultValue); 
	}

}
