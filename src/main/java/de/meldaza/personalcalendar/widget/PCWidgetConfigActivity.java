/*
 * Lets the user pick, preview and store the settings of one calendar widget instance. onCreate
 * reads the widget id and reconfig flag from the launch intent and binds the controls to
 * listeners. On reconfiguration it also loads the stored values back into the controls, and
 * updateViewVisibility then shows only the controls that belong to the selected calendar view. The
 * preview is drawn once the ImageSwitcher has a width, by rendering a bitmap for the chosen view
 * from the current control states. The static helpers isViewSupported and savePreferences take the
 * activity and read its fields directly, so onCreate must have bound those fields first.
 */
package de.meldaza.personalcalendar.widget;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import de.meldaza.personalcalendar.PCalActivity;

import unnamed.ViewIds;
import unnamed.StringIds;
import unnamed.ColorProfile;
import unnamed.ResourceIds;

/** General configuration activity for the calendar widgets, also used to reconfigure an existing widget. */
public class PCWidgetConfigActivity extends PCalActivity implements ViewSwitcher.ViewFactory {

	/**
	 * Id of the widget being configured. onCreate replaces it with the intent extra, and it is the
	 * suffix of every preference key written in savePreferences.
	 */
	protected int appWidgetId                    = 0;
	/**
	 * Widget size in cells. The shown code sets it only when reconfiguring. It is then used for
	 * the title, the preview height and the stored settings; a numRows of zero makes the preview
	 * height zero, so no preview is drawn.
	 */
	protected int numRows, numColumns;
	
	Spinner calendarViewSpinner, numWeeksSpinner, beginningDaySpinner, fontSizeSpinner, designSpinner;
	RadioButton showWeeksRadio;
	CheckBox showMinicalendarCheckBox, hideWeekendCheckBox, expandCellsCheckBox, singleLineCheckBox, hideBetweenEventsCheckBox;
	protected CheckBox lightenTextCheckBox;
	private SeekBar viewRatioSeekBar;
	private ImageSwitcher previewSwitcher;
	/**
	 * Name of the selected calendar view. It picks the branch in updateViewVisibility and
	 * updatePreview, so it must match one of the names those methods test, or neither method
	 * changes anything for it.
	 */
	String calendarView;
	/**
	 * Loaded from a string array resource in onCreate. Both saving and preview rendering index it
	 * by the beginning-day spinner position.
	 */
	String[] beginningDays;
	/**
	 * True only when the launch intent carries a true "reconfig" extra; only then are stored
	 * settings loaded back into the controls.
	 */
	boolean reconfig;
	/**
	 * Layout title captured once in onCreate, so each focus change builds the heading from it
	 * instead of appending the size again.
	 */
	private String title;

	/** Checks whether the given view can be used for this widget size and shows a hint if not. */
	static boolean isViewSupported(PCWidgetConfigActivity activity, String view) {
		// Starts as supported; only the PCWidgetConfigActivity4x1 and PCWidgetConfigActivity4x2
		// checks below can turn it off.
		boolean supported = true;
		
		// Both size subclasses reject the same four view names, and any other activity type or
		// view name counts as supported. For example, "DayView" on a 4x2 activity returns false
		// and shows the dialog, while "MonthView" returns true without a dialog.
		if (activity instanceof PCWidgetConfigActivity4x1) {
			if (view.equals("CombiView") || view.equals("DayView") || view.equals("WeekView") || view.equals("WeekCellsView")) {
				supported = false;
			}
		} else if (activity instanceof PCWidgetConfigActivity4x2
				&& (view.equals("CombiView") || view.equals("DayView") || view.equals("WeekView") || view.equals("WeekCellsView"))) {
			supported = false;
		}
		
		// The dialog only informs the user; the caller still has to act on the false result
		// itself.
		if (!supported) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(activity.getResources().getString(StringIds.bj));
			builder.setMessage(StringIds.bi);
			builder.setPositiveButton(activity.getResources().getString(android.R.string.ok), new DismissDialogListener(activity));
			builder.create().show();
		}
		return supported;
	}

	/** Stores the current settings of the given activity for its widget. */
	static void savePreferences(PCWidgetConfigActivity activity) {
		// Every widget's settings share this one preferences file and are kept apart by the widget
		// id appended to each key, e.g. "design_7" for widget 7.
		final SharedPreferences prefs = activity.getSharedPreferences("de.meldaza.personalcalendar.AppWidgetProvider", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		// Both the view name and its spinner position are stored, and the position lets onCreate
		// restore the spinner on reconfiguration. The name looked up here is also written back
		// into calendarView.
		activity.calendarView = activity.getResources().getStringArray(ResourceIds.J)[activity.calendarViewSpinner.getSelectedItemPosition()];
		editor.putString("calendarView_" + activity.appWidgetId, activity.calendarView);
		editor.putInt("calendarViewPos_" + activity.appWidgetId, activity.calendarViewSpinner.getSelectedItemPosition());
		editor.putInt("design_" + activity.appWidgetId, activity.designSpinner.getSelectedItemPosition());
		editor.putBoolean("lightenTextColor_" + activity.appWidgetId, activity.lightenTextCheckBox.isChecked());
		editor.putBoolean("singleLine_" + activity.appWidgetId, activity.singleLineCheckBox.isChecked());
		editor.putBoolean("hideBetweenEvents_" + activity.appWidgetId, activity.hideBetweenEventsCheckBox.isChecked());
		editor.putBoolean("showWeeks_" + activity.appWidgetId, activity.showWeeksRadio.isChecked());
		// Spinner items are parsed with Integer.valueOf here, so their text must be plain numbers;
		// a NumberFormatException from these lines is not caught in this method.
		editor.putInt("numWeeks_" + activity.appWidgetId, Integer.valueOf(activity.numWeeksSpinner.getSelectedItem().toString()));
		// The day name and its spinner position are both kept, and onCreate restores the spinner
		// from "beginningDayValue_".
		editor.putString("beginningDay_" + activity.appWidgetId, activity.beginningDays[activity.beginningDaySpinner.getSelectedItemPosition()]);
		editor.putInt("beginningDayValue_" + activity.appWidgetId, activity.beginningDaySpinner.getSelectedItemPosition());
		editor.putBoolean("showMinicalendar_" + activity.appWidgetId, activity.showMinicalendarCheckBox.isChecked());
		editor.putBoolean("hideWeekend_" + activity.appWidgetId, activity.hideWeekendCheckBox.isChecked());
		// These two spinners are saved by their item value, not by position as designSpinner is;
		// onCreate converts the stored values back into positions.
		editor.putInt("fromTime_" + activity.appWidgetId, Integer.valueOf(((Spinner) activity.findViewById(ViewIds.dA)).getSelectedItem().toString()));
		editor.putInt("toTime_" + activity.appWidgetId, Integer.valueOf(((Spinner) activity.findViewById(ViewIds.dJ)).getSelectedItem().toString()));
		editor.putInt("viewRatio_" + activity.appWidgetId, ((SeekBar) activity.findViewById(ViewIds.dn)).getProgress());
		editor.putInt("transparency_" + activity.appWidgetId, ((SeekBar) activity.findViewById(ViewIds.dm)).getProgress());
		editor.putInt("scaling_" + activity.appWidgetId, ((SeekBar) activity.findViewById(ViewIds.dl)).getProgress());
		editor.putBoolean("expandCells_" + activity.appWidgetId, activity.expandCellsCheckBox.isChecked());
		editor.putInt("fontsize_" + activity.appWidgetId, Integer.valueOf(activity.fontSizeSpinner.getSelectedItem().toString()));
		// The size is stored so that a reconfiguration can show it and compute the preview height
		// from the saved values.
		editor.putInt("numRows_" + activity.appWidgetId, activity.numRows);
		editor.putInt("numColumns_" + activity.appWidgetId, activity.numColumns);
		
		// The checkbox state is stored on its own and also decides whether the per-size offsets
		// below are copied.
		boolean sizeAdjustment = ((CheckBox) activity.findViewById(ViewIds.aV)).isChecked();
		editor.putBoolean("sizeAdjustment_" + activity.appWidgetId, sizeAdjustment);
		
		// stored size offsets for this widget size, formatted as "dx" + 'x' + "dy"
		String offsets = prefs.getString(activity.numColumns + "x" + activity.numRows, "");
		// Offsets are copied only when adjustment is checked and an entry exists under this
		// columns-by-rows key; with no entry the default empty string skips the whole block.
		if (sizeAdjustment && offsets.length() > 0) {
			// For a stored "12x-5" the separator is at index 2, giving dx 12 and dy -5; a value
			// without 'x' is ignored.
			int separator = offsets.indexOf('x');
			if (separator >= 0) {
				// A malformed number drops both offsets together, because dx is put only after dy
				// has parsed too.
				try {
					int dx = Integer.valueOf(offsets.substring(0, separator));
					// Moves past the 'x' itself so the second substring starts at the dy digits.
					separator++;
					int dy = Integer.valueOf(offsets.substring(separator));
					editor.putInt("dx_" + activity.appWidgetId, dx);
					editor.putInt("dy_" + activity.appWidgetId, dy);
				} catch (NumberFormatException e) { }
			}
		}
		// commit writes synchronously, so the values are in the file when this method returns.
		editor.commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set the result to CANCELED. this will cause the widget host to cancel
		// out of the widget placement if they press the back button
		setResult(RESULT_CANCELED);

		// set the view layout resource to use
		setContentView(ResourceIds.du);
		
		// get title
		title = (String) ((TextView) findViewById(ViewIds.fe)).getText();

		// find the widget id from the intent.
		Intent intent = getIntent();
		// With no extras appWidgetId keeps its initial 0, which equals
		// AppWidgetManager.INVALID_APPWIDGET_ID, so the check below handles that case too.
		Bundle extras = intent.getExtras();
		if (extras != null) {
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			// reconfig defaults to false, so a new widget placement starts from the layout's
			// defaults.
			reconfig    = extras.getBoolean("reconfig", false);
		}

		// if they gave us an intent without the widget id, just bail.
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}
		
		// Defaults for a new widget; calendarView starts at the first entry of the view-name
		// array.
		beginningDays = getResources().getStringArray(ResourceIds.K);
		calendarView = getResources().getStringArray(ResourceIds.J)[0];
		
		// create callbacks
		calendarViewSpinner = (Spinner) findViewById(ViewIds.fC);
		// Listeners are attached before the reconfig block, so restoring a checkbox with
		// setChecked below calls its listener whenever the state actually changes.
		calendarViewSpinner.setOnItemSelectedListener(new ConfigItemSelectListener(this));
		lightenTextCheckBox = (CheckBox) findViewById(ViewIds.aH);
		lightenTextCheckBox.setOnCheckedChangeListener(new ConfigFlagCheckListener(this));
		singleLineCheckBox = (CheckBox) findViewById(ViewIds.aS);
		singleLineCheckBox.setOnCheckedChangeListener(new ConfigStyleCheckListener(this));
		hideBetweenEventsCheckBox = (CheckBox) findViewById(ViewIds.aE);
		hideBetweenEventsCheckBox.setOnCheckedChangeListener(new ConfigLightenCheckListener(this));
		designSpinner = (Spinner) findViewById(ViewIds.dv);
		designSpinner.setOnItemSelectedListener(new ConfigFontSpinnerListener(this));
		showWeeksRadio = (RadioButton) findViewById(ViewIds.cL);
		showWeeksRadio.setOnCheckedChangeListener(new ConfigCheckRefreshListener(this));
		numWeeksSpinner = (Spinner) findViewById(ViewIds.dC);
		numWeeksSpinner.setOnItemSelectedListener(new ConfigSpinnerRefreshListener(this));
		fontSizeSpinner = (Spinner) findViewById(ViewIds.dz);
		// Position 6 is the default font-size selection; on reconfiguration it is replaced from
		// "fontsize_".
		fontSizeSpinner.setSelection(6);
		fontSizeSpinner.setOnItemSelectedListener(new ConfigSpinnerUpdateListener(this));
		beginningDaySpinner = (Spinner) findViewById(ViewIds.ds);
		showMinicalendarCheckBox = (CheckBox) findViewById(ViewIds.aQ);
		showMinicalendarCheckBox.setOnCheckedChangeListener(new ConfigCheckUpdateListener(this));
		hideWeekendCheckBox = (CheckBox) findViewById(ViewIds.aG);
		hideWeekendCheckBox.setOnCheckedChangeListener(new ConfigPreviewCheckListener(this));
		expandCellsCheckBox = (CheckBox) findViewById(ViewIds.aC);
		expandCellsCheckBox.setOnCheckedChangeListener(new ConfigOptionCheckListener(this));
		viewRatioSeekBar = (SeekBar) findViewById(ViewIds.dn);
		viewRatioSeekBar.setOnSeekBarChangeListener(new ConfigSeekBarListener(this));
		findViewById(ViewIds.fB).setOnClickListener(new ConfigSaveClickListener(this));

		((Spinner) findViewById(ViewIds.dA)).setSelection(6);
		((Spinner) findViewById(ViewIds.dJ)).setSelection(6);
		
		// set up the preview ImageSwitcher
		previewSwitcher = (ImageSwitcher) findViewById(ViewIds.bw);
		// Registers makeView as the factory for the switcher's image views, which must exist
		// before updatePreview sets a drawable on it.
		previewSwitcher.setFactory(this);
		
		new ColorProfile(this);
		
		PersonalCalendarWidget.loadEventWindow(this);
		
		// Each default below applies when the key is missing for this widget id.
		if (reconfig) {
			
			// get values from preferences
			final SharedPreferences prefs = getSharedPreferences("de.meldaza.personalcalendar.AppWidgetProvider", MODE_PRIVATE);

			// load preferences
			calendarView = getResources().getStringArray(ResourceIds.J)[calendarViewSpinner.getSelectedItemPosition()];
			// calendarView ends up holding the stored name, or "MonthView" when none is stored.
			calendarView = prefs.getString("calendarView_" + appWidgetId, "MonthView");
			calendarViewSpinner.setSelection(prefs.getInt("calendarViewPos_" + appWidgetId, 0));
			designSpinner.setSelection(prefs.getInt("design_" + appWidgetId, 0));
			lightenTextCheckBox.setChecked(prefs.getBoolean("lightenTextColor_" + appWidgetId, false));
			singleLineCheckBox.setChecked(prefs.getBoolean("singleLine_" + appWidgetId, false));
			hideBetweenEventsCheckBox.setChecked(prefs.getBoolean("hideBetweenEvents_" + appWidgetId, false));
			showWeeksRadio.setChecked(prefs.getBoolean("showWeeks_" + appWidgetId, false));
			// The stored week count minus one gives the spinner position, e.g. 3 weeks selects
			// position 2, and the default 1 selects position 0.
			numWeeksSpinner.setSelection(prefs.getInt("numWeeks_" + appWidgetId, 1) - 1);
			showMinicalendarCheckBox.setChecked(prefs.getBoolean("showMinicalendar_" + appWidgetId, false));
			hideWeekendCheckBox.setChecked(prefs.getBoolean("hideWeekend_" + appWidgetId, false));
			beginningDaySpinner.setSelection(prefs.getInt("beginningDayValue_" + appWidgetId, 1));
			((Spinner) findViewById(ViewIds.dA)).setSelection(prefs.getInt("fromTime_" + appWidgetId, 0));
			((Spinner) findViewById(ViewIds.dJ)).setSelection(prefs.getInt("toTime_" + appWidgetId, 24) - 14);
			((SeekBar) findViewById(ViewIds.dn)).setProgress(prefs.getInt("viewRatio_" + appWidgetId, 57));
			expandCellsCheckBox.setChecked(prefs.getBoolean("expandCells_" + appWidgetId, true));
			((SeekBar) findViewById(ViewIds.dm)).setProgress(prefs.getInt("transparency_" + appWidgetId, 10));
			((SeekBar) findViewById(ViewIds.dl)).setProgress(prefs.getInt("scaling_" + appWidgetId, 25));
			// The stored font size minus 6 gives the spinner position, e.g. the default 11 selects
			// position 5.
			fontSizeSpinner.setSelection(prefs.getInt("fontsize_" + appWidgetId, 11) - 6);
			
			// The size defaults to 1 row by 4 columns when none was stored.
			numRows = prefs.getInt("numRows_" + appWidgetId, 1);
			numColumns = prefs.getInt("numColumns_" + appWidgetId, 4);
		}
		
		// Runs after any restore, so the visible controls match the final calendarView.
		updateViewVisibility();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The heading becomes the captured title plus the size, e.g. " 4x2" for 4 columns and 2
		// rows.
		super.onWindowFocusChanged(hasFocus);
		
		((TextView) findViewById(ViewIds.fe)).setText(title + " " + numColumns + "x" + numRows);
		// The preview is drawn here and not in onCreate, because updatePreview does nothing while
		// the switcher's width is still 0, as it is before layout.
		updatePreview();
	}

	@Override
	public View makeView() {
		
		// The ImageSwitcher calls this through ViewFactory for each child view it needs.
		// FIT_CENTER scales the preview bitmap to fit inside the view while keeping its
		// proportions.
		ImageView view = new ImageView(this);
		view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		return view;
	}
	
	/** Display view-specific ui elements. */
	 final void updateViewVisibility() {
		 
		// MonthView and CombiView share one set of visibilities; CombiView also shows the two
		// views toggled a few lines below. Every branch of this chain sets the same fifteen views,
		// so switching views leaves no visibility from the previous choice; an unknown name
		// changes none of them.
		if (calendarView.equals("MonthView") || calendarView.equals("CombiView")) {
			findViewById(ViewIds.dv).setVisibility(View.VISIBLE);
			findViewById(ViewIds.eu).setVisibility(View.VISIBLE);
			findViewById(ViewIds.cV).setVisibility(View.VISIBLE);
			
			// numWeeksSpinner is enabled, and one related view shown, only while showWeeksRadio is
			// checked.
			if (showWeeksRadio.isChecked()) {
				findViewById(ViewIds.cQ).setVisibility(View.VISIBLE);
				numWeeksSpinner.setEnabled(true);
			} else {
				findViewById(ViewIds.cQ).setVisibility(View.GONE);
				numWeeksSpinner.setEnabled(false);
			}
			
			findViewById(ViewIds.cU).setVisibility(View.GONE);
			findViewById(ViewIds.cS).setVisibility(View.GONE);
			findViewById(ViewIds.cW).setVisibility(View.GONE);
			
			if (calendarView.equals("CombiView")) {
				findViewById(ViewIds.da).setVisibility(View.VISIBLE);
				findViewById(ViewIds.cY).setVisibility(View.VISIBLE);
			} else {
				findViewById(ViewIds.da).setVisibility(View.GONE);
				findViewById(ViewIds.cY).setVisibility(View.GONE);
			}	
			
			findViewById(ViewIds.cR).setVisibility(View.VISIBLE);
			findViewById(ViewIds.cZ).setVisibility(View.VISIBLE);
			findViewById(ViewIds.aV).setVisibility(View.VISIBLE);
			findViewById(ViewIds.aH).setVisibility(View.VISIBLE);
			findViewById(ViewIds.aS).setVisibility(View.GONE);
			findViewById(ViewIds.aE).setVisibility(View.GONE);
			
			// Below API level 16 this view is hidden in every branch, and nothing in this method
			// shows it again.
			if (Build.VERSION.SDK_INT < 16) findViewById(ViewIds.cX).setVisibility(View.GONE);
			
		} else if (calendarView.equals("WeekCellsView")) {
			
			findViewById(ViewIds.dv).setVisibility(View.VISIBLE);
			findViewById(ViewIds.eu).setVisibility(View.VISIBLE);
			
			findViewById(ViewIds.cV).setVisibility(View.GONE);
			findViewById(ViewIds.cQ).setVisibility(View.VISIBLE);
			findViewById(ViewIds.cU).setVisibility(View.VISIBLE);
			findViewById(ViewIds.cS).setVisibility(View.GONE);
			findViewById(ViewIds.cY).setVisibility(View.GONE);
			findViewById(ViewIds.da).setVisibility(View.GONE);
			findViewById(ViewIds.cW).setVisibility(View.GONE);
			findViewById(ViewIds.cR).setVisibility(View.VISIBLE);
			findViewById(ViewIds.cZ).setVisibility(View.VISIBLE);
			findViewById(ViewIds.aV).setVisibility(View.VISIBLE);
			findViewById(ViewIds.aH).setVisibility(View.VISIBLE);
			findViewById(ViewIds.aS).setVisibility(View.GONE);
			findViewById(ViewIds.aE).setVisibility(View.GONE);
			
			if (Build.VERSION.SDK_INT < 16) findViewById(ViewIds.cX).setVisibility(View.GONE);
			
		} else if (calendarView.equals("WeekView")) {
			
			findViewById(ViewIds.dv).setVisibility(View.VISIBLE);
			findViewById(ViewIds.eu).setVisibility(View.VISIBLE);
			
			findViewById(ViewIds.cV).setVisibility(View.GONE);
			findViewById(ViewIds.cQ).setVisibility(View.VISIBLE);
			findViewById(ViewIds.cU).setVisibility(View.GONE);
			findViewById(ViewIds.cS).setVisibility(View.VISIBLE);
			findViewById(ViewIds.cY).setVisibility(View.VISIBLE);
			findViewById(ViewIds.da).setVisibility(View.GONE);
			findViewById(ViewIds.cW).setVisibility(View.GONE);
			findViewById(ViewIds.cR).setVisibility(View.VISIBLE);
			findViewById(ViewIds.cZ).setVisibility(View.VISIBLE);
			findViewById(ViewIds.aV).setVisibility(View.VISIBLE);
			// Hides lightenTextCheckBox, which onCreate bound to this same id; its checked state
			// is still saved and passed to other views' previews.
			findViewById(ViewIds.aH).setVisibility(View.GONE);
			findViewById(ViewIds.aS).setVisibility(View.GONE);
			findViewById(ViewIds.aE).setVisibility(View.GONE);
			
			if (Build.VERSION.SDK_INT < 16) findViewById(ViewIds.cX).setVisibility(View.GONE);
		} else if (calendarView.equals("DayView")) {
			
			findViewById(ViewIds.dv).setVisibility(View.VISIBLE);
			findViewById(ViewIds.eu).setVisibility(View.VISIBLE);
			
			findViewById(ViewIds.cV).setVisibility(View.GONE);
			findViewById(ViewIds.cQ).setVisibility(View.VISIBLE);
			findViewById(ViewIds.cU).setVisibility(View.GONE);
			findViewById(ViewIds.cS).setVisibility(View.GONE);
			findViewById(ViewIds.cY).setVisibility(View.VISIBLE);
			findViewById(ViewIds.da).setVisibility(View.GONE);
			findViewById(ViewIds.cW).setVisibility(View.GONE);
			findViewById(ViewIds.cR).setVisibility(View.VISIBLE);
			findViewById(ViewIds.cZ).setVisibility(View.VISIBLE);
			findViewById(ViewIds.aV).setVisibility(View.VISIBLE);
			findViewById(ViewIds.aH).setVisibility(View.VISIBLE);
			findViewById(ViewIds.aS).setVisibility(View.GONE);
			findViewById(ViewIds.aE).setVisibility(View.GONE);
			
			if (Build.VERSION.SDK_INT < 16) findViewById(ViewIds.cX).setVisibility(View.GONE);
		} else if (calendarView.equals("YearColumnView")) {
			
			findViewById(ViewIds.dv).setVisibility(View.VISIBLE);
			findViewById(ViewIds.eu).setVisibility(View.VISIBLE);
			
			findViewById(ViewIds.cV).setVisibility(View.GONE);
			findViewById(ViewIds.cQ).setVisibility(View.GONE);
			findViewById(ViewIds.cU).setVisibility(View.GONE);
			findViewById(ViewIds.cS).setVisibility(View.GONE);
			findViewById(ViewIds.cY).setVisibility(View.GONE);
			findViewById(ViewIds.da).setVisibility(View.GONE);
			findViewById(ViewIds.cW).setVisibility(View.VISIBLE);
			findViewById(ViewIds.cR).setVisibility(View.VISIBLE);
			findViewById(ViewIds.cZ).setVisibility(View.VISIBLE);
			findViewById(ViewIds.aV).setVisibility(View.VISIBLE);
			findViewById(ViewIds.aH).setVisibility(View.VISIBLE);
			findViewById(ViewIds.aS).setVisibility(View.GONE);
			findViewById(ViewIds.aE).setVisibility(View.GONE);
			
			if (Build.VERSION.SDK_INT < 16) findViewById(ViewIds.cX).setVisibility(View.GONE);
			
		} else if (calendarView.equals("AgendaView")) {
			
			if (Build.VERSION.SDK_INT < 16) findViewById(ViewIds.cX).setVisibility(View.GONE);
			
			// From API level 11 this branch hides the checkbox that savePreferences stores as
			// sizeAdjustment and also unchecks it, so no per-size offsets are saved for this view.
			if (Build.VERSION.SDK_INT >= 11) {
				findViewById(ViewIds.dv).setVisibility(View.VISIBLE);
				findViewById(ViewIds.eu).setVisibility(View.VISIBLE);
				
				findViewById(ViewIds.cV).setVisibility(View.GONE);
				findViewById(ViewIds.cQ).setVisibility(View.GONE);
				findViewById(ViewIds.cU).setVisibility(View.GONE);
				findViewById(ViewIds.cS).setVisibility(View.GONE);
				findViewById(ViewIds.cY).setVisibility(View.GONE);
				findViewById(ViewIds.da).setVisibility(View.GONE);
				findViewById(ViewIds.cW).setVisibility(View.GONE);
				findViewById(ViewIds.aV).setVisibility(View.GONE);
				findViewById(ViewIds.cR).setVisibility(View.VISIBLE);
				findViewById(ViewIds.cZ).setVisibility(View.GONE);
				((CheckBox) findViewById(ViewIds.aV)).setChecked(false);
				findViewById(ViewIds.aH).setVisibility(View.VISIBLE);
				// Only this branch shows singleLineCheckBox; hideBetweenEventsCheckBox is shown
				// here and in the older agenda branch below.
				findViewById(ViewIds.aS).setVisibility(View.VISIBLE);
				findViewById(ViewIds.aE).setVisibility(View.VISIBLE);
			} else {
				// Before API level 11 the agenda branch keeps the adjustment checkbox visible with
				// its state untouched, and hides a view that the newer branch shows.
				findViewById(ViewIds.dv).setVisibility(View.VISIBLE);
				findViewById(ViewIds.eu).setVisibility(View.VISIBLE);
			
				findViewById(ViewIds.cV).setVisibility(View.GONE);
				findViewById(ViewIds.cQ).setVisibility(View.GONE);
				findViewById(ViewIds.cU).setVisibility(View.GONE);
				findViewById(ViewIds.cS).setVisibility(View.GONE);
				findViewById(ViewIds.cY).setVisibility(View.GONE);
				findViewById(ViewIds.da).setVisibility(View.GONE);
				findViewById(ViewIds.cW).setVisibility(View.GONE);
				findViewById(ViewIds.cR).setVisibility(View.GONE);
				findViewById(ViewIds.cZ).setVisibility(View.VISIBLE);
				findViewById(ViewIds.aV).setVisibility(View.VISIBLE);
				findViewById(ViewIds.aH).setVisibility(View.VISIBLE);
				findViewById(ViewIds.aS).setVisibility(View.GONE);
				findViewById(ViewIds.aE).setVisibility(View.VISIBLE);
			}
			
		} else if (calendarView.equals("TasksView")) {
			
			if (Build.VERSION.SDK_INT < 16) findViewById(ViewIds.cX).setVisibility(View.GONE);
			
			// Uses the same API-level split as AgendaView, except that singleLineCheckBox and
			// hideBetweenEventsCheckBox stay hidden at every level.
			if (Build.VERSION.SDK_INT >= 11) {
				findViewById(ViewIds.dv).setVisibility(View.VISIBLE);
				findViewById(ViewIds.eu).setVisibility(View.VISIBLE);
				
				findViewById(ViewIds.cV).setVisibility(View.GONE);
				findViewById(ViewIds.cQ).setVisibility(View.GONE);
				findViewById(ViewIds.cU).setVisibility(View.GONE);
				findViewById(ViewIds.cS).setVisibility(View.GONE);
				findViewById(ViewIds.cY).setVisibility(View.GONE);
				findViewById(ViewIds.da).setVisibility(View.GONE);
				findViewById(ViewIds.cW).setVisibility(View.GONE);
				findViewById(ViewIds.aV).setVisibility(View.GONE);
				findViewById(ViewIds.cR).setVisibility(View.VISIBLE);
				findViewById(ViewIds.cZ).setVisibility(View.GONE);
				((CheckBox) findViewById(ViewIds.aV)).setChecked(false);
				findViewById(ViewIds.aH).setVisibility(View.VISIBLE);
				findViewById(ViewIds.aS).setVisibility(View.GONE);
				findViewById(ViewIds.aE).setVisibility(View.GONE);
			} else {
				findViewById(ViewIds.dv).setVisibility(View.VISIBLE);
				findViewById(ViewIds.eu).setVisibility(View.VISIBLE);
			
				findViewById(ViewIds.cV).setVisibility(View.GONE);
				findViewById(ViewIds.cQ).setVisibility(View.GONE);
				findViewById(ViewIds.cU).setVisibility(View.GONE);
				findViewById(ViewIds.cS).setVisibility(View.GONE);
				findViewById(ViewIds.cY).setVisibility(View.GONE);
				findViewById(ViewIds.da).setVisibility(View.GONE);
				findViewById(ViewIds.cW).setVisibility(View.GONE);
				findViewById(ViewIds.cR).setVisibility(View.GONE);
				findViewById(ViewIds.cZ).setVisibility(View.VISIBLE);
				findViewById(ViewIds.aV).setVisibility(View.VISIBLE);
				findViewById(ViewIds.aH).setVisibility(View.VISIBLE);
				findViewById(ViewIds.aS).setVisibility(View.GONE);
				findViewById(ViewIds.aE).setVisibility(View.GONE);
			}
		}
		
		// Runs after every branch, so from API level 16 the adjustment checkbox is hidden whatever
		// view is chosen, overriding any VISIBLE set above; its checked state is left unchanged.
		if (Build.VERSION.SDK_INT >= 16) {
			findViewById(ViewIds.aV).setVisibility(View.GONE);
		}
	}
	
	/** Updates the preview image. */
	 final void updatePreview() {
		// Height takes the width over four columns, times the row count, times 1.33. For example,
		// width 402 with 2 rows gives (400 / 4) * 2 * 1.33 = 266.
		final int width = previewSwitcher.getWidth(), height = (int) (((float) width - 2.0f) / 4.0f * numRows * 1.33f);
		
		// Before layout the width is 0, so nothing is drawn and the switcher keeps its current
		// image.
		if (width > 0 && height > 0) {
			Bitmap bitmap = null;

			// Each branch reads the live control states, so calling this after a control change
			// previews unsaved settings.
			if (calendarView.equals("MonthView")) {
				bitmap = PersonalCalendarWidget.renderMonthBitmap(this, showWeeksRadio.isChecked(), Integer.valueOf(numWeeksSpinner.getSelectedItem().toString()), false, beginningDays[beginningDaySpinner.getSelectedItemPosition()], width, height, true, 0, Integer.valueOf(fontSizeSpinner.getSelectedItem().toString()), designSpinner.getSelectedItemPosition(), lightenTextCheckBox.isChecked(), false);
			} else if (calendarView.equals("CombiView")) {
				// CombiView is the only branch that passes the SeekBar progress that
				// savePreferences stores as "viewRatio_".
				bitmap = PersonalCalendarWidget.renderMonthCombiBitmap(this, showWeeksRadio.isChecked(), Integer.valueOf(numWeeksSpinner.getSelectedItem().toString()), false, beginningDays[beginningDaySpinner.getSelectedItemPosition()], width, height, true, ((SeekBar) findViewById(ViewIds.dn)).getProgress(), 0, Integer.valueOf(fontSizeSpinner.getSelectedItem().toString()), designSpinner.getSelectedItemPosition(), lightenTextCheckBox.isChecked(), Integer.valueOf(((Spinner) findViewById(ViewIds.dA)).getSelectedItem().toString()), Integer.valueOf(((Spinner) findViewById(ViewIds.dJ)).getSelectedItem().toString()));			
			} else if (calendarView.equals("WeekCellsView")) {
				boolean showWeekNumbers = showWeeksRadio.isChecked();
				int weeksToShow = Integer.valueOf(numWeeksSpinner.getSelectedItem().toString());
				bitmap = PersonalCalendarWidget.renderWeekGridBitmap(this, showMinicalendarCheckBox.isChecked(), beginningDays[beginningDaySpinner.getSelectedItemPosition()], width, height, true, 0, Integer.valueOf(fontSizeSpinner.getSelectedItem().toString()), designSpinner.getSelectedItemPosition(), lightenTextCheckBox.isChecked(), singleLineCheckBox.isChecked(), 0xff000000, false, false);
			} else if (calendarView.equals("WeekView")) {
				boolean showWeekNumbers = showWeeksRadio.isChecked();
				int weeksToShow = Integer.valueOf(numWeeksSpinner.getSelectedItem().toString());
				bitmap = PersonalCalendarWidget.renderWeekBitmap(this, hideWeekendCheckBox.isChecked(), beginningDays[beginningDaySpinner.getSelectedItemPosition()], width, height, true, Integer.valueOf(fontSizeSpinner.getSelectedItem().toString()), Integer.valueOf(((Spinner) findViewById(ViewIds.dA)).getSelectedItem().toString()), Integer.valueOf(((Spinner) findViewById(ViewIds.dJ)).getSelectedItem().toString()), designSpinner.getSelectedItemPosition(), 0);
			} else if (calendarView.equals("DayView")) {
				boolean showWeekNumbers = showWeeksRadio.isChecked();
				int weeksToShow = Integer.valueOf(numWeeksSpinner.getSelectedItem().toString());
				boolean hideWeekEnd = hideWeekendCheckBox.isChecked();
				bitmap = PersonalCalendarWidget.renderDayBitmap(this, beginningDays[beginningDaySpinner.getSelectedItemPosition()], width, height, true, 0, Integer.valueOf(fontSizeSpinner.getSelectedItem().toString()), Integer.valueOf(((Spinner) findViewById(ViewIds.dA)).getSelectedItem().toString()), Integer.valueOf(((Spinner) findViewById(ViewIds.dJ)).getSelectedItem().toString()), designSpinner.getSelectedItemPosition(), lightenTextCheckBox.isChecked(), false);
			} else if (calendarView.equals("YearColumnView")) {
				bitmap = PersonalCalendarWidget.renderYearBitmap(this, width, height, true, expandCellsCheckBox.isChecked(), Integer.valueOf(fontSizeSpinner.getSelectedItem().toString()), designSpinner.getSelectedItemPosition(), lightenTextCheckBox.isChecked(), false);
			} else if (calendarView.equals("TasksView")) {
				boolean showWeekNumbers = showWeeksRadio.isChecked();
				int weeksToShow = Integer.valueOf(numWeeksSpinner.getSelectedItem().toString());
				int beginningDay = beginningDaySpinner.getSelectedItemPosition();
				bitmap = PersonalCalendarWidget.renderTasksBitmap(this, width, height, true, designSpinner.getSelectedItemPosition(), lightenTextCheckBox.isChecked());
			} else if (calendarView.equals("AgendaView")) {
				if (Build.VERSION.SDK_INT >= 11) {
					boolean showWeekNumbers = showWeeksRadio.isChecked();
					int weeksToShow = Integer.valueOf(numWeeksSpinner.getSelectedItem().toString());
					int beginningDay = beginningDaySpinner.getSelectedItemPosition();
					bitmap = PersonalCalendarWidget.renderAgendaBitmap(this, width, height, true, designSpinner.getSelectedItemPosition(), lightenTextCheckBox.isChecked(), hideBetweenEventsCheckBox.isChecked());
				} else {
					boolean showWeekNumbers = showWeeksRadio.isChecked();
					int weeksToShow = Integer.valueOf(numWeeksSpinner.getSelectedItem().toString());
					int beginningDay = beginningDaySpinner.getSelectedItemPosition();
					bitmap = PersonalCalendarWidget.renderAgendaBitmap(this, width, height, true, designSpinner.getSelectedItemPosition(), lightenTextCheckBox.isChecked(), hideBetweenEventsCheckBox.isChecked());
				}
			}
			 
			// setImageDrawable on the switcher puts the drawable into its next child view from
			// makeView and shows that view.
			final BitmapDrawable drawable = new BitmapDrawable(bitmap);
			previewSwitcher.setImageDrawable(drawable);
		}
	}
	 
	/** Hook for subclasses that receives a calendar view name; does nothing here. */
	protected void onViewSelected(String viewValue) { }
}
