/*
 * Settings screen for an overview widget whose id arrives in the launch intent. onCreate binds the
 * spinners, check boxes and sliders, restores stored values when the extra "reconfig" is true, and
 * calls updateVisibility so that only the option groups for the chosen calendar view are shown.
 * The calendarView field is shared: the view spinner listener and savePreferences set it, while
 * updateVisibility and the save button read it. Pressing save writes all settings into one shared
 * preferences file under keys ending in the widget id. It then redraws the widget through
 * updateWidgetWithView and returns RESULT_OK with that id.
 */
package de.meldaza.personalcalendar.widget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import de.meldaza.personalcalendar.PCalActivity;
import de.meldaza.personalcalendar.utils.ColorAdapter;

import unnamed.ResourceIds;
import unnamed.ViewIds;

public class PCWidgetOverviewConfigActivity extends PCalActivity implements
		ViewSwitcher.ViewFactory {

	Spinner calendarViewSpinner;
	RadioButton showWeeksRadio;

	Spinner numWeeksSpinner;
	Spinner beginningDaySpinner;
	Spinner colorSpinner;
	Spinner fontSizeSpinner;
	CheckBox showMinicalendarCheck;

	/**
	 * Day names from the CalendarBeginningDay array, indexed by the beginningDaySpinner position
	 * when saving.
	 */
	String[] beginningDayNames;
	
	/**
	 * This stays INVALID_APPWIDGET_ID unless the launch intent carries EXTRA_APPWIDGET_ID, and
	 * onCreate finishes on that value.
	 */
	protected int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	/**
	 * True when the intent extra "reconfig" is set, in which case onCreate fills the controls from
	 * the stored preferences.
	 */
	boolean isReconfig = false;
	
	/**
	 * Name of the selected view, taken from the CalendarViews array. updateVisibility matches it
	 * against fixed names such as "MonthView", and the save button passes it to
	 * updateWidgetWithView.
	 */
	String calendarView;
	
	/**
	 * Every key gets the widget id as suffix, so each widget keeps its own settings in the same
	 * file. Positions are stored next to values so that onCreate can restore the spinners on
	 * reconfiguration.
	 */
	void savePreferences() {
		SharedPreferences.Editor editor = getSharedPreferences("de.meldaza.personalcalendar.AppWidgetProvider", 0).edit();
		String[] calendarViews = getResources().getStringArray(ResourceIds.CalendarViews);
		// spinner positions from the third entry on map one further in the full view list
		int viewPos = calendarViewSpinner.getSelectedItemPosition();
		// Example: spinner positions 0 and 1 read entries 0 and 1, while position 2 reads entry 3,
		// so entry 2 of the full list is never chosen here.
		if (viewPos > 1) {
			viewPos++;
		}
		calendarView = calendarViews[viewPos];
		editor.putString("calendarView_" + widgetId, calendarView);
		editor.putInt("calendarViewPos_" + widgetId, viewPos);
		// The color value is looked up in ColorAdapter.defaultColors, the same array the color
		// spinner's adapter is built from.
		editor.putInt("color_" + widgetId, ColorAdapter.defaultColors[colorSpinner.getSelectedItemPosition()]);
		editor.putInt("colorPos_" + widgetId, colorSpinner.getSelectedItemPosition());
		editor.putBoolean("singleLine_" + widgetId, ((CheckBox) findViewById(ViewIds.singleLineCheck)).isChecked());
		editor.putBoolean("showMonthInTitlebar_" + widgetId, ((CheckBox) findViewById(ViewIds.showMonthInTitlebarCheck)).isChecked());
		editor.putBoolean("showWeeks_" + widgetId, showWeeksRadio.isChecked());
		// This is stored as position plus one, so the first entry means one week, and onCreate
		// subtracts one when restoring.
		editor.putInt("numWeeks_" + widgetId, numWeeksSpinner.getSelectedItemPosition() + 1);
		editor.putString("beginningDay_" + widgetId, beginningDayNames[beginningDaySpinner.getSelectedItemPosition()]);
		editor.putInt("beginningDayValue_" + widgetId, beginningDaySpinner.getSelectedItemPosition());
		editor.putBoolean("showMinicalendar_" + widgetId, showMinicalendarCheck.isChecked());
		// The selected item's text is parsed as an int, so the time spinner entries must be plain
		// numbers.
		editor.putInt("fromTime_" + widgetId, Integer.valueOf(((Spinner) findViewById(ViewIds.fromTimeSpinner)).getSelectedItem().toString()));
		editor.putInt("toTime_" + widgetId, Integer.valueOf(((Spinner) findViewById(ViewIds.toTimeSpinner)).getSelectedItem().toString()));
		// The slider's raw progress is stored; the factor shown in scalingTV is only a label.
		editor.putInt("viewRatio_" + widgetId, ((SeekBar) findViewById(ViewIds.viewRatioSlider)).getProgress());
		editor.putInt("scaling_" + widgetId, ((SeekBar) findViewById(ViewIds.scalingSlider)).getProgress());
		editor.putInt("fontsize_" + widgetId, Integer.valueOf(fontSizeSpinner.getSelectedItem().toString()));
		// commit writes synchronously, so the values are stored before the save button redraws the
		// widget.
		editor.commit();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set the result to CANCELED. This will cause the widget host to cancel
		// out of the widget placement if the user presses the back button.
		setResult(RESULT_CANCELED);
		setContentView(ResourceIds.pcwidget_overview_config);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// A missing id yields 0, which equals INVALID_APPWIDGET_ID and so leads to the finish
			// below.
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			isReconfig = extras.getBoolean("reconfig", false);
		}
		
		if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			// finish only schedules closing, so the rest of onCreate still runs.
			finish();
		}

		beginningDayNames = getResources().getStringArray(
				ResourceIds.CalendarBeginningDay);

		// Starts with the first view name, so updateVisibility has a value before any selection.
		calendarView = getResources().getStringArray(ResourceIds.CalendarViews)[0];
		fontSizeSpinner = (Spinner) findViewById(ViewIds.fontsizeSpinner);
		fontSizeSpinner.setSelection(6); // 11
		calendarViewSpinner = (Spinner) findViewById(ViewIds.calendarViewSpinner4);
		// Keeps calendarView in step with the spinner, using the same position shift as
		// savePreferences, and then updates the visible option groups.
		calendarViewSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				int viewPos = calendarViewSpinner.getSelectedItemPosition();
				if (viewPos > 1) {
					viewPos++;
				}
				calendarView = getResources().getStringArray(ResourceIds.CalendarViews)[viewPos];
				updateVisibility();
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
		showWeeksRadio = (RadioButton) findViewById(ViewIds.showWeeksRadio);
		// The weeks radio decides whether numWeeksLayout is shown for "MonthView" and "CombiView",
		// so each change reruns updateVisibility.
		showWeeksRadio.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateVisibility();
			}
			
		});
		numWeeksSpinner = (Spinner) findViewById(ViewIds.numWeeksSpinner);
		beginningDaySpinner = (Spinner) findViewById(ViewIds.beginningdaySpinner);
		colorSpinner = (Spinner) findViewById(ViewIds.colorSpinner);
		showMinicalendarCheck = (CheckBox) findViewById(ViewIds.showMinicalendarCheck);

		ColorAdapter colorAdapter = new ColorAdapter(this, ColorAdapter.defaultColors, true);
		colorSpinner.setAdapter(colorAdapter);
		colorSpinner.setSelection(4);

		final TextView scalingTV = (TextView) findViewById(ViewIds.scalingTV);
		SeekBar scalingSlider = (SeekBar) findViewById(ViewIds.scalingSlider);
		// Maps progress to the factor shown. Below 24 it steps by 0.02 from x0.5 (progress 10
		// gives x0.7), 24 gives x1, up to 43 it steps by 0.1 (34 gives x2.0), and from 44 it steps
		// by 0.25 (48 gives x4.0).
		scalingSlider.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (progress < 24) {
					scalingTV.setText("x" + ((0.50f) + (progress * 0.02f)));
				} else if (progress == 24) {
					scalingTV.setText("x1");
				} else if (progress < 44) {
					scalingTV.setText("x" + (1 + ((progress - 24) * 0.1f)));
				} else {
					scalingTV.setText("x" + (3 + ((progress - 44) * 0.25f)));
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		View saveBtn = findViewById(ViewIds.saveconfigButton);

		// Order matters here: savePreferences refreshes calendarView from the spinner before
		// updateWidgetWithView uses it, and the result is set before finish.
		saveBtn.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// When the button is clicked, store the settings locally
				savePreferences();

				// It is the responsibility of the configuration activity to
				// update the app widget
				updateWidgetWithView(calendarView);
				
				// Make sure we pass back the original appWidgetId
				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
						widgetId);
				setResult(RESULT_OK, resultValue);
				finish();
			}

		});

		// Restores the controls from the keys savePreferences wrote, each with a default for
		// widgets that have no stored value.
		if (isReconfig) {
			final Context context = PCWidgetOverviewConfigActivity.this;
			SharedPreferences prefs = context.getSharedPreferences("de.meldaza.personalcalendar.AppWidgetProvider", 0);
			
			calendarView = getResources().getStringArray(ResourceIds.CalendarViews)[calendarViewSpinner.getSelectedItemPosition()];
			// The stored name, or "MonthView" if there is none, becomes calendarView.
			calendarView = prefs.getString("calendarView_" + widgetId, "MonthView");
			int viewPos = prefs.getInt("calendarViewPos_" + widgetId, 0);
			// Turns a full-list index back into a spinner position: stored 3 gives 2 and stored 5
			// gives 4, while 0 to 2 stay unchanged.
			if (viewPos > 2) {
				viewPos -= 1;
			}
			calendarViewSpinner.setSelection(viewPos);
			colorSpinner.setSelection(prefs.getInt("colorPos_" + widgetId, 0));
			((CheckBox) findViewById(ViewIds.singleLineCheck)).setChecked(prefs.getBoolean("singleLine_" + widgetId, false));
			((CheckBox) findViewById(ViewIds.showMonthInTitlebarCheck)).setChecked(prefs.getBoolean("showMonthInTitlebar_" + widgetId, false));
			
			showWeeksRadio.setChecked(prefs.getBoolean("showWeeks_" + widgetId, false));
			// Reverses the plus one from savePreferences, so a stored 2 weeks gives position 1.
			numWeeksSpinner.setSelection(prefs.getInt("numWeeks_" + widgetId, 1)-1);
			showMinicalendarCheck.setChecked(prefs.getBoolean("showMinicalendar_" + widgetId, false));
			beginningDaySpinner.setSelection(prefs.getInt("beginningDayValue_" + widgetId, 1));
			((Spinner) findViewById(ViewIds.fromTimeSpinner)).setSelection(prefs.getInt("fromTime_" + widgetId, 0));
			((Spinner) findViewById(ViewIds.toTimeSpinner)).setSelection(prefs.getInt("toTime_" + widgetId, 24) - 14);
			((SeekBar) findViewById(ViewIds.viewRatioSlider)).setProgress(prefs.getInt("viewRatio_" + widgetId, 57));
			((SeekBar) findViewById(ViewIds.scalingSlider)).setProgress(prefs.getInt("scaling_" + widgetId, 25));
			// The stored font size minus 6 is used as the spinner position, so a stored 14 gives
			// position 8.
			fontSizeSpinner.setSelection(prefs.getInt("fontsize_" + widgetId, 11) - 6);
			
		} else {
			((Spinner) findViewById(ViewIds.fromTimeSpinner)).setSelection(6);
			((Spinner) findViewById(ViewIds.toTimeSpinner)).setSelection(8);
		}
		// Runs after all controls are set, so the visible groups match the restored or default
		// view.
		updateVisibility();
	}
	
	/**
	 * 
	 * @param view Viewname
	 */
	@SuppressLint("NewApi")
	protected final void updateWidgetWithView(String view) {
		// Builds a launcher intent carrying the view name and wraps it with the widget id as
		// request code, so each widget keeps its own PendingIntent. It adds the widget's size
		// options on JELLY_BEAN and later, then lets WidgetOverview.updateWidget redraw the
		// widget.
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

		Intent intent = new Intent(Intent.ACTION_MAIN);
		// Package de.meldaza.personalcalendar launches PersonalCalendar, and any other package
		// launches PersonalCalendarFree.
		if (getPackageName().equalsIgnoreCase("de.meldaza.personalcalendar")) {
			intent.setComponent(new ComponentName(getPackageName(), getPackageName() + ".PersonalCalendar"));
		} else {
			intent.setComponent(new ComponentName(getPackageName(), getPackageName() + ".PersonalCalendarFree"));
		}
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.putExtra("calendarView", view);

		// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent for this widget, so
		// a new view name takes effect.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Bundle options = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// the following is not available on earlier platforms.
			options = appWidgetManager.getAppWidgetOptions(widgetId);
		}

		WidgetOverview.updateWidget(this, appWidgetManager, widgetId, pendingIntent, true, options);
	}

	/**
	 * ViewSwitcher.ViewFactory callback in which each child is an ImageView that scales its image
	 * to fit, centered.
	 */
	@Override
	public View makeView() {
		ImageView i = new ImageView(this);
		   i.setScaleType(ImageView.ScaleType.FIT_CENTER);
		  return i;
	}

	/**
	 * Shows or hides the option groups for the current calendarView; a name that matches none of
	 * the branches leaves every group as it was.
	 */
	final void updateVisibility() {

		// Monthly Calendar, CombiView
		if (calendarView.equals("MonthView") || calendarView.equals("CombiView")) {
			findViewById(ViewIds.monthWeekOffsetLayout).setVisibility(View.VISIBLE);
			// The weeks count applies only when the weeks radio is checked; otherwise its layout
			// is gone and the spinner is disabled.
			if (showWeeksRadio.isChecked()) {
				findViewById(ViewIds.numWeeksLayout).setVisibility(View.VISIBLE);
				numWeeksSpinner.setEnabled(true);
			} else {
				findViewById(ViewIds.numWeeksLayout).setVisibility(View.GONE);
				numWeeksSpinner.setEnabled(false);
			}
			findViewById(ViewIds.compactTitleLayout).setVisibility(View.GONE);
			// The ratio and second-view options belong only to "CombiView".
			if (calendarView.equals("CombiView")) {
				findViewById(ViewIds.viewRatioLayout).setVisibility(View.VISIBLE);
				findViewById(ViewIds.view2Layout).setVisibility(View.VISIBLE);

			} else {
				findViewById(ViewIds.viewRatioLayout).setVisibility(View.GONE);
				findViewById(ViewIds.view2Layout).setVisibility(View.GONE);
			}
			findViewById(ViewIds.twoLineTasksLayout).setVisibility(View.VISIBLE);
			findViewById(ViewIds.singleLineMonthLayout).setVisibility(View.GONE);
			findViewById(ViewIds.showMinicalendarLayout).setVisibility(View.VISIBLE);
			// Week CellView
		} else if (calendarView.equals("WeekCellsView")) {
			findViewById(ViewIds.monthWeekOffsetLayout).setVisibility(View.GONE);
			findViewById(ViewIds.numWeeksLayout).setVisibility(View.VISIBLE);

			findViewById(ViewIds.compactTitleLayout).setVisibility(View.VISIBLE);
			findViewById(ViewIds.twoLineTasksLayout).setVisibility(View.VISIBLE);

			findViewById(ViewIds.viewRatioLayout).setVisibility(View.GONE);
			findViewById(ViewIds.view2Layout).setVisibility(View.GONE);
			findViewById(ViewIds.singleLineMonthLayout).setVisibility(View.VISIBLE);
			findViewById(ViewIds.showMinicalendarLayout).setVisibility(View.GONE);
			// Week View
		} else if (calendarView.equals("WeekView")) {
			findViewById(ViewIds.monthWeekOffsetLayout).setVisibility(View.GONE);
			findViewById(ViewIds.numWeeksLayout).setVisibility(View.VISIBLE);

			findViewById(ViewIds.compactTitleLayout).setVisibility(View.GONE);
			findViewById(ViewIds.twoLineTasksLayout).setVisibility(View.VISIBLE);

			findViewById(ViewIds.viewRatioLayout).setVisibility(View.VISIBLE);
			findViewById(ViewIds.view2Layout).setVisibility(View.GONE);
			findViewById(ViewIds.singleLineMonthLayout).setVisibility(View.GONE);
			findViewById(ViewIds.showMinicalendarLayout).setVisibility(View.GONE);
			// Day View
		} else if (calendarView.equals("DayView")) {
			findViewById(ViewIds.monthWeekOffsetLayout).setVisibility(View.GONE);
			findViewById(ViewIds.numWeeksLayout).setVisibility(View.VISIBLE);

			findViewById(ViewIds.compactTitleLayout).setVisibility(View.GONE);
			findViewById(ViewIds.twoLineTasksLayout).setVisibility(View.VISIBLE);

			findViewById(ViewIds.viewRatioLayout).setVisibility(View.VISIBLE);
			findViewById(ViewIds.view2Layout).setVisibility(View.GONE);
			findViewById(ViewIds.singleLineMonthLayout).setVisibility(View.GONE);
			findViewById(ViewIds.showMinicalendarLayout).setVisibility(View.GONE);
			// Year Colum View, and the tasks view with the same options
		} else if (calendarView.equals("YearColumnView") || calendarView.equals("TasksView")) {
			findViewById(ViewIds.monthWeekOffsetLayout).setVisibility(View.GONE);
			findViewById(ViewIds.numWeeksLayout).setVisibility(View.GONE);
			findViewById(ViewIds.compactTitleLayout).setVisibility(View.GONE);
			findViewById(ViewIds.twoLineTasksLayout).setVisibility(View.VISIBLE);

			findViewById(ViewIds.viewRatioLayout).setVisibility(View.GONE);
			findViewById(ViewIds.view2Layout).setVisibility(View.GONE);
			findViewById(ViewIds.singleLineMonthLayout).setVisibility(View.GONE);
			findViewById(ViewIds.showMinicalendarLayout).setVisibility(View.GONE);
			// Agenda View
		} else if (calendarView.equals("AgendaView")) {
			// Below HONEYCOMB the agenda view changes nothing, so the groups keep their previous
			// visibility.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				findViewById(ViewIds.monthWeekOffsetLayout).setVisibility(View.GONE);
				findViewById(ViewIds.numWeeksLayout).setVisibility(View.GONE);
				findViewById(ViewIds.compactTitleLayout).setVisibility(View.GONE);

				findViewById(ViewIds.viewRatioLayout).setVisibility(View.GONE);
				findViewById(ViewIds.view2Layout).setVisibility(View.GONE);
				findViewById(ViewIds.twoLineTasksLayout).setVisibility(View.VISIBLE);
				findViewById(ViewIds.singleLineMonthLayout).setVisibility(View.VISIBLE);
				findViewById(ViewIds.singleLineCheck).setVisibility(View.VISIBLE);
				findViewById(ViewIds.showMinicalendarLayout).setVisibility(View.GONE);
			}
		}
	}
}
