/*
 * Draws home-screen calendar widgets. For each widget id it reads that widget's settings from one
 * shared preferences file under keys of the form "<setting>_<id>", then picks a RemoteViews
 * layout. Most views are drawn offscreen into bitmaps, saved as private PNG files and shown as the
 * widget image; agenda and task lists on API 11 and up are bound to a remote collection adapter
 * instead. The render methods share one static CalendarStore and a storeLoaded flag, so events are
 * queried once until a broadcast discards the store. onReceive turns button and system broadcasts
 * into preference changes and then runs the update path again.
 */
package de.meldaza.personalcalendar.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.ViewFlipper;

import de.meldaza.personalcalendar.PersonalCalendarMain;
import de.meldaza.personalcalendar.utils.ImageViewRounded;
import de.meldaza.personalcalendar.utils.WeatherForecast;
import de.meldaza.personalcalendar.utils.WeatherCache;
import de.meldaza.personalcalendar.view.AgendaView;
import de.meldaza.personalcalendar.view.CalendarView;
import de.meldaza.personalcalendar.view.CombiView;
import de.meldaza.personalcalendar.view.DateView;
import de.meldaza.personalcalendar.view.DayView;
import de.meldaza.personalcalendar.view.MonthView;
import de.meldaza.personalcalendar.view.TasksView;
import de.meldaza.personalcalendar.view.WeekCaptionView;
import de.meldaza.personalcalendar.view.WeekGridView;
import de.meldaza.personalcalendar.view.WeekView;
import de.meldaza.personalcalendar.view.YearColumnTitleView;
import de.meldaza.personalcalendar.view.YearColumnView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import unnamed.ViewIds;
import unnamed.StringIds;
import unnamed.CalendarStore;
import unnamed.ColorProfile;
import unnamed.ResourceIds;

/**
 * Its static fields hold state shared by every widget of this provider and of any subclass in the
 * same process. Instances of WidgetOverview get only the standard provider handling from
 * onReceive.
 */
public class PersonalCalendarWidget extends AppWidgetProvider {

    /**
     * Filled from loadDailyWeatherForecast on each updateWeatherData call. It is null when weather
     * is off, the cache is older than 120 minutes, or parsing fails. Protected so subclasses can
     * read it.
     */
    protected static WeatherForecast weatherForecast;

    /**
     * Filled from loadWeatherForecast by updateWeatherData and handed to the month, combi, week
     * grid and day views while they render.
     */
    private static WeatherForecast dailyWeatherForecast;

    /**
     * Created lazily by whichever render method or loadEventWindow runs first. onReceive sets it
     * back to null after data, time and navigation broadcasts, so the next render builds a fresh
     * store and its date range.
     */
    protected static CalendarStore calendarStore = null;

    /**
     * Becomes true after the first full-range queryEvents on the current store. It is reset
     * together with calendarStore, and it keeps a second render in the same pass (for example the
     * landscape PNG) from querying again.
     */
    protected static boolean storeLoaded = false;

    /**
     * Builds one launcher PendingIntent per widget and hands each widget to updateWidgetViews
     * together with the host's size options where the platform has them. The weather forecasts are
     * reloaded once, before the loop, so every widget in this pass draws from the same forecast
     * objects.
     */
    @SuppressLint("NewApi")
    protected void updateWidgets(Context context, ComponentName componentName, AppWidgetManager appWidgetManager, int[] appWidgetIds,
	    int rows, int columns, boolean clearImageCache) {
	// Runs first because the render methods read the static forecast fields and do not load them
	// themselves.
	updateWeatherData(context);

	for (int appWidgetId : appWidgetIds) {
	    Intent intent = new Intent(Intent.ACTION_MAIN);
	    intent.setComponent(componentName);
	    intent.addCategory(Intent.CATEGORY_LAUNCHER);
	    // The extra is null for a widget that has not been configured yet; updateWidgetViews then
	    // draws nothing for it.
	    intent.putExtra("calendarView", context.getSharedPreferences("de.meldaza.personalcalendar.AppWidgetProvider", 0)
		    .getString("calendarView_" + appWidgetId, null));

	    // Using the widget id as request code keeps the intents of different widgets apart. With
	    // one shared code, FLAG_UPDATE_CURRENT would make all widgets reuse one PendingIntent,
	    // whose extras the last widget would overwrite.
	    PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

	    // getAppWidgetOptions exists only from API 16, which is why older platforms pass null and
	    // fall back to stored or computed sizes.
	    if (Build.VERSION.SDK_INT >= 16) {
		updateWidgetViews(context, appWidgetManager, appWidgetId, pendingIntent, rows, columns, true, 0, 0,
			appWidgetManager.getAppWidgetOptions(appWidgetId));
	    } else {
		updateWidgetViews(context, appWidgetManager, appWidgetId, pendingIntent, rows, columns, true, 0, 0, null);
	    }
	}
    }

    /**
     * Renders and pushes one widget. The steps are: save the host size, read every setting, settle
     * width and height, pick a layout, wire the click intents, then either write the PNGs or bind
     * a list adapter, and finally call updateAppWidget. Any exception in the main block is caught
     * and dropped, so on failure the widget keeps its last pushed look. The pendingIntent may be
     * null when called from the size buttons in onReceive.
     */
    @SuppressLint("NewApi")
    protected static void updateWidgetViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, PendingIntent pendingIntent, int rows, int columns,
        boolean clearImageCache, int width, int height, Bundle stats) {

	// The option values are in dp. Portrait keeps minWidth and maxHeight, landscape keeps maxWidth
	// and minHeight, and 50 is taken off the height in both cases. Example, portrait with min
	// width 250 and max height 180: width_ is stored as 250 and height_ as 130.
	if (stats != null && android.os.Build.VERSION.SDK_INT >= 16) {
	    // update the current width for 4.1 API
	    int minWidth = stats.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
	    int maxWidth = stats.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
	    int minHeight = stats.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
	    int maxHeight = stats.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

	    SharedPreferences preferences = context.getSharedPreferences("de.meldaza.personalcalendar.AppWidgetProvider", 0);
	    SharedPreferences.Editor editor = preferences.edit();
	    if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
		editor.putInt("width_" + appWidgetId, maxWidth);
		editor.putInt("height_" + appWidgetId, minHeight - 50);
	    } else {
		editor.putInt("width_" + appWidgetId, minWidth);
		editor.putInt("height_" + appWidgetId, maxHeight - 50);
	    }

	    // Committed here because the same keys are read back below, both to settle the size and
	    // again when the size is scaled to pixels.
	    editor.commit();
	}

	// True only on API below 16 when the caller passes a non-zero size, which is the case for the
	// size buttons. The render methods then skip measureEventTime and the event query.
	boolean widthOverridden = false;

	SharedPreferences preferences = context.getSharedPreferences("de.meldaza.personalcalendar.AppWidgetProvider", 0);
	String name = preferences.getString("calendarView_" + appWidgetId, null);

	// Without a stored view name nothing is drawn and no update is pushed.
	if (name != null) {
	    int design = preferences.getInt("design_" + appWidgetId, 0);
	    boolean lighten = preferences.getBoolean("lightenTextColor_" + appWidgetId, true);
	    boolean singleline = preferences.getBoolean("singleLine_" + appWidgetId, false);
	    boolean showWeekday = preferences.getBoolean("showMonthInTitlebar_" + appWidgetId, false);
	    boolean hideLongEvents = preferences.getBoolean("hideBetweenEvents_" + appWidgetId, false);
	    boolean weeks = preferences.getBoolean("showWeeks_" + appWidgetId, false);
	    int weekcount = preferences.getInt("numWeeks_" + appWidgetId, 4);
	    String beginningDay = preferences.getString("beginningDay_" + appWidgetId, "today");
	    boolean minicalendarDays = preferences.getBoolean("showMinicalendar_" + appWidgetId, true);
	    boolean hideWeekend = preferences.getBoolean("hideWeekend_" + appWidgetId, false);
	    boolean expandYearCells = preferences.getBoolean("expandCells_" + appWidgetId, true);
	    int fromTime = preferences.getInt("fromTime_" + appWidgetId, 0);
	    int toTime = preferences.getInt("toTime_" + appWidgetId, 24);
	    int ratio = preferences.getInt("viewRatio_" + appWidgetId, 57);
	    int fontsize = preferences.getInt("fontsize_" + appWidgetId, 11);
	    int transparency = preferences.getInt("transparency_" + appWidgetId, 19);
	    // Turns the transparency percent into a 0 to 255 alpha. With the default 19: 255 * 81.0 /
	    // 100 = 206.55, which truncates to 206. A transparency of 0 gives 255 and 100 gives 0.
	    int alpha = (int) (255 * ((float) (100 - transparency)) / 100);

	    // size offsets set with the size adjustment buttons
	    int dxAcceptable = preferences.getInt("dx_" + appWidgetId, 0);
	    // dx and dy also serve below as the fallback size when no width or height is known.
	    int dyAcceptable = preferences.getInt("dy_" + appWidgetId, 0);

	    boolean sizeAdjustment = preferences.getBoolean("sizeAdjustment_" + appWidgetId, false);

	    // Navigation offset written by the NAV_LEFT, NAV_RIGHT and NAV_TODAY handlers. Its unit
	    // depends on the view: months or whole week blocks for the month view, weeks for the week
	    // views, days for the day and combi views.
	    int calPosition = preferences.getInt("shift_" + appWidgetId, 0);
	    int defaultColor = Color.parseColor("#ff04b5ff");
	    // defaultColor applies only when no color was saved for this widget.
	    int textColor = preferences.getInt("color_" + appWidgetId, defaultColor);

	    // On API 16 and up the width and height arguments are replaced by the sizes stored from
	    // the options. Only older platforms use the caller's values, and only they can set
	    // widthOverridden.
	    if (Build.VERSION.SDK_INT < 16) {
		if (width != 0 || height != 0) {
		    // update size from intent but only for APIs < 16
		    widthOverridden = true;
		}
	    } else {
		width = preferences.getInt("width_" + appWidgetId, 0);
		height = preferences.getInt("height_" + appWidgetId, 0);
	    }

	    // A stored or passed size of 0 falls back to the manual offsets. Those can be 0 as well,
	    // which steers the render below into computeWidgetSize.
	    if (width == 0) {
		// fall back to the manually adjusted size
		width = dxAcceptable;
	    }

	    if (height == 0) {
		// Same fallback for the height as for the width above.
		height = dyAcceptable;
	    }

	    try {
		// adapted marks the list-adapter path. When it stays false the widget is drawn as bitmaps.
		boolean adapted = false;

		// Precedence: the size dialog wins over everything. Agenda and Tasks on API 11 and up use
		// the grid layout. The other listed names use widget_layout. Any unlisted name keeps the
		// empty layout but is still rendered below, by the month fallback.
		int key = ResourceIds.empty_widget_layout;

		if (sizeAdjustment) {
		    key = ResourceIds.size_dialog_widget_layout;
		} else if (name.equals("AgendaView") && Build.VERSION.SDK_INT >= 11) {
		    adapted = true;
		    key = ResourceIds.grid_layout;
		} else if (name.equals("TasksView") && Build.VERSION.SDK_INT >= 11) {
		    adapted = true;
		    key = ResourceIds.grid_layout;
		} else {
		    if (name.equals("MonthView") || name.equals("WeekCellsView") || name.equals("WeekView") || name.equals("DayView")
			    || name.equals("YearColumnView") || name.equals("CombiView") || name.equals("AgendaView")
			    || name.equals("TasksView")) {
			key = ResourceIds.widget_layout;
		    }
		}

		// A fresh RemoteViews is built on every call and updateAppWidget replaces the whole widget
		// with it. Every click handler therefore has to be set again on each update.
		RemoteViews rv = new RemoteViews(context.getPackageName(), key);

		// Each size button gets its own action carrying the widget id. onReceive maps 1 and 2 to
		// plus or minus 10 on dx, 3 and 4 to plus or minus 10 on dy, the A variants to steps of
		// 100, and 5 to saving. Because the actions differ, the PendingIntents stay separate even
		// though they share the request code appWidgetId.
		if (sizeAdjustment) {
		    Intent intent;
		    PendingIntent pi;
		    intent = new Intent("de.meldaza.personalcalendar.SIZE_MODIFIED3A");
		    intent.putExtra("appWidgetId", appWidgetId);
		    pi = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		    rv.setOnClickPendingIntent(ViewIds.fast_incr_height, pi);

		    intent = new Intent("de.meldaza.personalcalendar.SIZE_MODIFIED1A");
		    intent.putExtra("appWidgetId", appWidgetId);
		    pi = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		    rv.setOnClickPendingIntent(ViewIds.fast_incr_width, pi);

		    intent = new Intent("de.meldaza.personalcalendar.SIZE_MODIFIED4A");
		    intent.putExtra("appWidgetId", appWidgetId);
		    pi = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		    rv.setOnClickPendingIntent(ViewIds.fast_decr_height, pi);

		    intent = new Intent("de.meldaza.personalcalendar.SIZE_MODIFIED2A");
		    intent.putExtra("appWidgetId", appWidgetId);
		    pi = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		    rv.setOnClickPendingIntent(ViewIds.fast_decr_width, pi);

		    intent = new Intent("de.meldaza.personalcalendar.SIZE_MODIFIED3");
		    intent.putExtra("appWidgetId", appWidgetId);
		    pi = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		    rv.setOnClickPendingIntent(ViewIds.incr_height, pi);

		    intent = new Intent("de.meldaza.personalcalendar.SIZE_MODIFIED1");
		    intent.putExtra("appWidgetId", appWidgetId);
		    pi = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		    rv.setOnClickPendingIntent(ViewIds.incr_width, pi);

		    intent = new Intent("de.meldaza.personalcalendar.SIZE_MODIFIED4");
		    intent.putExtra("appWidgetId", appWidgetId);
		    pi = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		    rv.setOnClickPendingIntent(ViewIds.decr_height, pi);

		    intent = new Intent("de.meldaza.personalcalendar.SIZE_MODIFIED2");
		    intent.putExtra("appWidgetId", appWidgetId);
		    pi = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		    rv.setOnClickPendingIntent(ViewIds.decr_width, pi);

		    intent = new Intent("de.meldaza.personalcalendar.SIZE_MODIFIED5");
		    intent.putExtra("appWidgetId", appWidgetId);
		    pi = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		    rv.setOnClickPendingIntent(ViewIds.ok, pi);
		} else {
		    // List path: only the header text and the click targets are set here. The rows come
		    // from the adapter bound further down.
		    if (adapted) {
			if (name.equals("AgendaView")) {
			    if (Build.VERSION.SDK_INT >= 11) {
				// The header shows today's date in the default locale's FULL style.
				DateFormat format = DateFormat.getDateInstance(DateFormat.FULL);
				Date date = new Date();
				String today = format.format(date);
				rv.setTextViewText(ViewIds.up, today);

				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setAction(Intent.ACTION_VIEW);
				// The activity to launch depends on the package. The exact base package name opens
				// ".PersonalCalendar"; any other package name opens ".PersonalCalendarFree".
				if (context.getPackageName().equalsIgnoreCase("de.meldaza.personalcalendar")) {
				    intent.setComponent(new ComponentName(context.getPackageName(), context.getPackageName() + ".PersonalCalendar"));
				} else {
				    intent.setComponent(new ComponentName(context.getPackageName(), context.getPackageName() + ".PersonalCalendarFree"));
				}
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				// This is the template that row fill-in intents complete. Its request code is 0
				// for every widget, so with FLAG_UPDATE_CURRENT all list widgets share one
				// template PendingIntent.
				PendingIntent intentTemplate = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				rv.setPendingIntentTemplate(ViewIds.grid, intentTemplate);

				intent = new Intent("de.meldaza.personalcalendar.NAV_SETTINGS");
				intent.putExtra("appWidgetId", appWidgetId);
				// The pendingIntent parameter is overwritten here, so the caller's launcher intent
				// goes unused on this path.
				pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				rv.setOnClickPendingIntent(ViewIds.nav_settings, pendingIntent);
			    }
			} else if (name.equals("TasksView")) {
			    if (Build.VERSION.SDK_INT >= 11) {
				// The tasks header shows a fixed string resource instead of a date.
				rv.setTextViewText(ViewIds.up, context.getString(StringIds.title_tasks));

				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setAction(Intent.ACTION_VIEW);
				if (context.getPackageName().equalsIgnoreCase("de.meldaza.personalcalendar")) {
				    intent.setComponent(new ComponentName(context.getPackageName(), context.getPackageName() + ".PersonalCalendar"));
				} else {
				    intent.setComponent(new ComponentName(context.getPackageName(), context.getPackageName() + ".PersonalCalendarFree"));
				}
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				PendingIntent intentTemplate = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				rv.setPendingIntentTemplate(ViewIds.grid, intentTemplate);

				intent = new Intent("de.meldaza.personalcalendar.NAV_SETTINGS");
				intent.putExtra("appWidgetId", appWidgetId);
				pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				rv.setOnClickPendingIntent(ViewIds.nav_settings, pendingIntent);
			    }
			}
		    } else {
			// A tap anywhere on the rendered image fires the caller's intent.
			rv.setOnClickPendingIntent(ViewIds.background, pendingIntent);
			if (key == ResourceIds.widget_layout) {
			    // Agenda and Tasks on the bitmap layout have no paging, so only the settings
			    // button is wired and the three navigation buttons are hidden.
			    if (name.equals("AgendaView") || name.equals("TasksView")) {
				Intent intent = new Intent("de.meldaza.personalcalendar.NAV_SETTINGS");
				intent.putExtra("appWidgetId", appWidgetId);
				PendingIntent settingsintent = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				rv.setOnClickPendingIntent(ViewIds.nav_settings, settingsintent);

				rv.setViewVisibility(ViewIds.nav_today, View.INVISIBLE);
				rv.setViewVisibility(ViewIds.nav_left, View.INVISIBLE);
				rv.setViewVisibility(ViewIds.nav_right, View.INVISIBLE);
			    } else {
				// Calendar views can page: left, right and today each broadcast to onReceive,
				// which changes shift_ and redraws.
				rv.setViewVisibility(ViewIds.nav_today, View.VISIBLE);
				rv.setViewVisibility(ViewIds.nav_left, View.VISIBLE);
				rv.setViewVisibility(ViewIds.nav_right, View.VISIBLE);

				Intent intent = new Intent("de.meldaza.personalcalendar.NAV_LEFT");
				intent.putExtra("appWidgetId", appWidgetId);
				// Only this button uses FLAG_CANCEL_CURRENT. Because the actions differ, each
				// button still gets its own PendingIntent.
				PendingIntent pIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
				rv.setOnClickPendingIntent(ViewIds.nav_left, pIntent);

				intent = new Intent("de.meldaza.personalcalendar.NAV_RIGHT");
				intent.putExtra("appWidgetId", appWidgetId);
				pIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				rv.setOnClickPendingIntent(ViewIds.nav_right, pIntent);

				intent = new Intent("de.meldaza.personalcalendar.NAV_TODAY");
				intent.putExtra("appWidgetId", appWidgetId);
				pIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				rv.setOnClickPendingIntent(ViewIds.nav_today, pIntent);

				intent = new Intent("de.meldaza.personalcalendar.NAV_SETTINGS");
				intent.putExtra("appWidgetId", appWidgetId);
				pIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				rv.setOnClickPendingIntent(ViewIds.nav_settings, pIntent);

				// hide the today button if the calendar position is today
				if (calPosition == 0) {
				    // GONE, unlike INVISIBLE, also gives up the button's space in the layout.
				    rv.setViewVisibility(ViewIds.nav_today, View.GONE);
				} else {
				    rv.setViewVisibility(ViewIds.nav_today, View.VISIBLE);
				}
			    }
			}
		    }
		}

		// Bitmap path: a portrait file "_p" and a landscape file "_l" are written with identical
		// size and settings, and each is set as the background image in turn. RemoteViews applies
		// its actions in order, so the image set last is the one shown.
		if (!adapted) {
		    try {
			// The view name and widget id in the file name keep the files of different widgets and
			// views apart; for example widget 42 on MonthView uses "bm_MonthView_42_p.png".
			final String pngName = "bm_" + name + "_" + appWidgetId + "_p.png";

			if (clearImageCache) {
			    // drop the cached bitmaps so they are rendered again
			    context.deleteFile("bm_" + name + "_" + appWidgetId + "_p.png");
			    // Deleting both files forces a render below, even on API below 16 where an
			    // existing file would otherwise be reused.
			    context.deleteFile("bm_" + name + "_" + appWidgetId + "_l.png");
			}

			// Constructed with the context before any view draws; the instance is not kept.
			new ColorProfile(context);

			Point size;

			// With a known size on API 16 and up, the dp values are scaled to pixels by density
			// and then by (125 - scaling) / 100. Example: 250 dp at density 2 gives 500 px; the
			// default scaling of 25 keeps 500, and scaling 40 gives 500 * 85 / 100 = 425.
			// Multiplying before dividing keeps integer precision.
			if (android.os.Build.VERSION.SDK_INT >= 16 && width != 0 && height != 0) {
			    float scale = context.getResources().getDisplayMetrics().density;
			    width = (int) (preferences.getInt("width_" + appWidgetId, width) * scale);
			    height = (int) (preferences.getInt("height_" + appWidgetId, height) * scale);

			    final int padding = preferences.getInt("scaling_" + appWidgetId, 25);

			    width = width * (125 - padding) / 100;
			    height = height * (125 - padding) / 100;

			    size = new Point(width, height);
			} else {
			    appWidgetManager.getAppWidgetInfo(appWidgetId);
			    // Falls back to a size estimated from grid cells plus offsets.
			    // onAppWidgetOptionsChanged passes 0 rows and 0 columns, so with zero offsets the
			    // size comes out as 0. Bitmap.createBitmap then throws, the outer catch drops the
			    // exception, and no update is pushed.
			    size = computeWidgetSize(context, rows, columns, width, height);
			}

			File file = context.getFileStreamPath(pngName);

			// Below API 16 an existing PNG is reused as it is; from API 16 on, every update
			// renders again.
			if (!file.exists() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			    // MODE_PRIVATE creates or truncates the file. The finally block closes the stream
			    // even when rendering throws, and the exception then reaches the outer catch.
			    FileOutputStream out = context.openFileOutput(pngName, Context.MODE_PRIVATE);
			    try {
			    Bitmap bmp;

			    // Dispatch on the stored view name; any name not listed is drawn as a month view.
			    // The last argument of the month, day and year renders is false here.
			    if (name.equals("MonthView")) {
				bmp = renderMonthBitmap(context, weeks, weekcount, showWeekday, beginningDay, size.x, size.y, widthOverridden, calPosition,
					fontsize, design, lighten, false);
			    } else if (name.equals("CombiView")) {
				bmp = renderMonthCombiBitmap(context, weeks, weekcount, showWeekday, beginningDay, size.x, size.y, widthOverridden, ratio,
					calPosition, fontsize, design, lighten, fromTime, toTime);
			    } else if (name.equals("AgendaView")) {
				bmp = renderAgendaBitmap(context, size.x, size.y, widthOverridden, design, lighten, hideLongEvents);
			    } else if (name.equals("TasksView")) {
				bmp = renderTasksBitmap(context, size.x, size.y, widthOverridden, design, lighten);
			    } else if (name.equals("WeekCellsView")) {
				bmp = renderWeekGridBitmap(context, minicalendarDays, beginningDay, size.x, size.y, widthOverridden, calPosition, fontsize,
					design, lighten, singleline, textColor, false, false);
			    } else if (name.equals("WeekView")) {
				bmp = renderWeekBitmap(context, hideWeekend, beginningDay, size.x, size.y, widthOverridden, fontsize, fromTime, toTime,
					design, calPosition);
			    } else if (name.equals("DayView")) {
				bmp = renderDayBitmap(context, beginningDay, size.x, size.y, widthOverridden, calPosition, fontsize, fromTime, toTime,
					design, lighten, false);
			    } else if (name.equals("YearColumnView")) {
				bmp = renderYearBitmap(context, size.x, size.y, widthOverridden, expandYearCells, fontsize, design, lighten, false);
			    } else {
				bmp = renderMonthBitmap(context, weeks, weekcount, showWeekday, beginningDay, size.x, size.y, widthOverridden, calPosition,
					fontsize, design, lighten, false);
			    }

			    // PNG is lossless, so Bitmap.compress ignores the quality value 50.
			    bmp.compress(Bitmap.CompressFormat.PNG, 50, out);
			    } finally {
			    out.close();
			    }
			}

			// This 5x5 placeholder is superseded right away by the decoded image, because
			// RemoteViews replays its actions in order.
			rv.setImageViewBitmap(ViewIds.background, Bitmap.createBitmap(5, 5, Bitmap.Config.RGB_565));
			file = context.getFileStreamPath(pngName);
			// For a plain absolute path with no scheme, Uri.getPath returns the path unchanged.
			// decodeFile returns null if the file cannot be decoded.
			Uri imageUri = Uri.parse(file.toString());
			Bitmap bmpScaled = BitmapFactory.decodeFile(imageUri.getPath());
			rv.setImageViewBitmap(ViewIds.background, bmpScaled);

			// Second file, written and set the same way as the first.
			final String pngNameL = "bm_" + name + "_" + appWidgetId + "_l.png";
			File fileL = context.getFileStreamPath(pngNameL);
			if (!fileL.exists() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			    FileOutputStream out = context.openFileOutput(pngNameL, Context.MODE_PRIVATE);
			    try {
			    Bitmap bmp;
			    if (name.equals("MonthView")) {
				bmp = renderMonthBitmap(context, weeks, weekcount, showWeekday, beginningDay, size.x, size.y, widthOverridden, calPosition,
					fontsize, design, lighten, false);
			    } else if (name.equals("CombiView")) {
				bmp = renderMonthCombiBitmap(context, weeks, weekcount, showWeekday, beginningDay, size.x, size.y, widthOverridden, ratio,
					calPosition, fontsize, design, lighten, fromTime, toTime);
			    } else if (name.equals("AgendaView")) {
				bmp = renderAgendaBitmap(context, size.x, size.y, widthOverridden, design, lighten, hideLongEvents);
			    } else if (name.equals("TasksView")) {
				bmp = renderTasksBitmap(context, size.x, size.y, widthOverridden, design, lighten);
			    } else if (name.equals("WeekCellsView")) {
				bmp = renderWeekGridBitmap(context, minicalendarDays, beginningDay, size.x, size.y, widthOverridden, calPosition,
					fontsize, design, lighten, singleline, textColor, false, false);
			    } else if (name.equals("WeekView")) {
				bmp = renderWeekBitmap(context, hideWeekend, beginningDay, size.x, size.y, widthOverridden, fontsize, fromTime, toTime,
					design, calPosition);
			    } else if (name.equals("DayView")) {
				bmp = renderDayBitmap(context, beginningDay, size.x, size.y, widthOverridden, calPosition, fontsize, fromTime, toTime,
					design, lighten, false);
			    } else if (name.equals("YearColumnView")) {
				bmp = renderYearBitmap(context, size.x, size.y, widthOverridden, expandYearCells, fontsize, design, lighten, false);
			    } else {
				bmp = renderMonthBitmap(context, weeks, weekcount, showWeekday, beginningDay, size.x, size.y, widthOverridden, calPosition,
					fontsize, design, lighten, false);
			    }
			    bmp.compress(Bitmap.CompressFormat.PNG, 50, out);
			    } finally {
			    out.close();
			    }
			}
			rv.setImageViewBitmap(ViewIds.background, Bitmap.createBitmap(5, 5, Bitmap.Config.RGB_565));
			fileL = context.getFileStreamPath(pngNameL);
			imageUri = Uri.parse(fileL.toString());
			bmpScaled = BitmapFactory.decodeFile(imageUri.getPath());
			rv.setImageViewBitmap(ViewIds.background, bmpScaled);
		    } catch (FileNotFoundException e) {
		    } catch (IOException e) {
		    }

		    // Hides the progress bar that the navigation handler shows before it triggers this
		    // redraw.
		    if (key == ResourceIds.widget_layout) {
			rv.setViewVisibility(ViewIds.progressbar, View.GONE);
		    }

		    // ECLAIR_MR1 is API 7, so the alpha is applied through the reflected setAlpha call
		    // from API 8 on.
		    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			rv.setInt(ViewIds.background, "setAlpha", alpha);
		    }

		    appWidgetManager.updateAppWidget(appWidgetId, rv);
		} else {
		    // Setting the intent's data to its own URI form makes adapter intents that differ only
		    // in extras compare as different. Without it, widgets with different ids or settings
		    // could share one remote views factory.
		    if (name.equals("AgendaView")) {
			Intent adapter = new Intent(context, AgendaWidgetService.class);
			adapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			adapter.putExtra("design", design);
			adapter.putExtra("lighten", lighten);
			adapter.putExtra("singleline", singleline);
			adapter.putExtra("fontsize", fontsize);
			adapter.putExtra("hideBetweenEvents", hideLongEvents);
			Uri data = Uri.parse(adapter.toUri(Intent.URI_INTENT_SCHEME));
			adapter.setData(data);
			rv.setRemoteAdapter(appWidgetId, ViewIds.grid, adapter);

			// Designs above 1 make the header transparent: design 3 gets black text, the others
			// white.
			if (design > 1) {
			    // set a transparent background
			    rv.setInt(ViewIds.up, "setBackgroundColor", 0x00000000);
			    // black text color for design 3
			    if (design == 3) {
				rv.setInt(ViewIds.up, "setTextColor", Color.BLACK);
			    } else {
				rv.setInt(ViewIds.up, "setTextColor", Color.WHITE);
			    }
			}

			// Asks the bound collection to reload its data, so changed events or settings show in
			// the list.
			AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(appWidgetId, ViewIds.grid);
		    } else {
			Intent adapter = new Intent(context, TasksWidgetService.class);
			adapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			adapter.putExtra("design", design);
			adapter.putExtra("lighten", lighten);
			adapter.putExtra("fontsize", fontsize);
			Uri data = Uri.parse(adapter.toUri(Intent.URI_INTENT_SCHEME));
			adapter.setData(data);
			rv.setRemoteAdapter(appWidgetId, ViewIds.grid, adapter);

			// Same reload request for the tasks collection.
			AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(appWidgetId, ViewIds.grid);
		    }

		    appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, ViewIds.grid);
		    // Pushes the header text, click templates and adapter binding to the host.
		    appWidgetManager.updateAppWidget(appWidgetId, rv);
		}
	    } catch (Exception e) {
	    }
	}
    }

    /**
     * Simple class name, suitable as a log tag.
     */
    private static final String TAG = PersonalCalendarWidget.class.getSimpleName();

    /**
     * Called on API 16 and up when the host changes the widget's size. It rebuilds the launcher
     * intent, choosing the same activity by package name as the list path, and re-renders with the
     * new options so the size is saved first. It passes 0 rows, 0 columns and clearImageCache
     * false; since API 16 re-renders the PNGs anyway, only the stored size matters.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {

	ComponentName componentName;

	if (context.getPackageName().equalsIgnoreCase("de.meldaza.personalcalendar")) {
	    componentName = new ComponentName(context.getPackageName(), context.getPackageName() + ".PersonalCalendar");
	} else {
	    componentName = new ComponentName(context.getPackageName(), context.getPackageName() + ".PersonalCalendarFree");
	}

	SharedPreferences preferences = context.getSharedPreferences("de.meldaza.personalcalendar.AppWidgetProvider", 0);
	String name = preferences.getString("calendarView_" + appWidgetId, null);
	Intent intent = new Intent(Intent.ACTION_MAIN);
	intent.setComponent(componentName);
	intent.addCategory(Intent.CATEGORY_LAUNCHER);
	intent.putExtra("calendarView", name);

	PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

	updateWidgetViews(context, appWidgetManager, appWidgetId, pendingIntent, 0, 0, false, 0, 0, newOptions);
    }

    /**
     * Estimates a pixel size from grid cells. Each cell counts as 80 by 100 dp in portrait and 106
     * by 74 dp in landscape; the total is multiplied by density, then 0.5 and the raw pixel
     * offsets are added before truncating. Example, portrait with 4 columns, 3 rows, density 1.5
     * and dx 10: width 480 + 0.5 + 10 = 490, height 450.5, giving 450. Any orientation other than
     * portrait uses the landscape values.
     */
    protected static Point computeWidgetSize(Context context, int numberOfRows, int numberOfColumns, int dxdp, int dydp) {

	float scale = context.getResources().getDisplayMetrics().density;

	int portraitWidth = (int) (numberOfColumns * 80 * scale + 0.5f + dxdp);
	int portraitHeight = (int) (numberOfRows * 100 * scale + 0.5f + dydp);

	int landscapeWidth = (int) (numberOfColumns * 106 * scale + 0.5f + dxdp);
	int landscapeHeight = (int) (numberOfRows * 74 * scale + 0.5f + dydp);

	int orientation = context.getResources().getConfiguration().orientation;

	if (orientation == Configuration.ORIENTATION_PORTRAIT) {
	    return new Point(portraitWidth, portraitHeight);
	} else {
	    return new Point(landscapeWidth, landscapeHeight);
	}
    }

    /**
     * Black at alpha 0xa0, that is 160 of 255 or roughly 63 percent opaque, used as the background
     * for dimMode 1.
     */
    private static final int dimBackground = Color.argb(0xa0, 0x00, 0x00, 0x00);

    /**
     * Draws the month grid into a bitmap of the given size. The steps are: make sure the shared
     * store exists; widen its date range by shift months; anchor the view on the shifted date
     * unless widthOverridden; set the row count and week start; apply dim and font settings; query
     * events once per store; then measure, lay out, draw and round the corners.
     */
    public static Bitmap renderMonthBitmap(Context context, boolean showWeeks, int weeks, boolean showWeekday, String beginningDay, int width,
	    int height, boolean widthOverridden, int shift, int fontsize, int dimMode, boolean isDoubleTapPending, boolean isBigFontsize) {
	// render months
	Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
	Canvas c = new Canvas(bitmap);

	if (calendarStore == null) {
	    calendarStore = new CalendarStore();
	    calendarStore.initialize(context);
	    calendarStore.createCalendarAdapter(0);
	    storeLoaded = false;
	}

	// The range is widened, not moved: a positive shift pushes the end later and a negative one
	// pulls the start earlier, on the shared store itself rather than a copy. With shift 0 the
	// start moves by 0 and nothing changes.
	if (shift > 0) {
	    calendarStore.endCalendar.add(Calendar.MONTH, shift);
	} else {
	    calendarStore.startCalendar.add(Calendar.MONTH, shift);
	}

	MonthView currentView = new MonthView(context, true);
	currentView.largeText = isBigFontsize;
	currentView.setCalendarService(calendarStore);

	if (!widthOverridden) {
	    Calendar c2 = Calendar.getInstance();

	    // In weeks mode one step jumps by a whole block of rows. Example: 4 weeks with shift -1
	    // moves 4 weeks back. Otherwise one step is one month.
	    if (showWeeks) {
		c2.add(Calendar.WEEK_OF_YEAR, weeks * shift);
	    } else {
		c2.add(Calendar.MONTH, shift);
	    }

	    currentView.measureEventTime(c2);
	}

	// A full month grid always gets 6 rows; weeks mode shows exactly weekcount rows.
	currentView.setActualRowCount(showWeeks ? weeks : 6);

	if (showWeeks) {
	    // "sunday" maps to 0, "monday" to 1, "today" to -1 and "daybefore" to -2. Any other string
	    // keeps the view's default. The week start is set only in weeks mode.
	    if (beginningDay.equals("sunday")) {
		currentView.setWeekstart(0);
	    } else if (beginningDay.equals("monday")) {
		currentView.setWeekstart(1);
	    } else if (beginningDay.equals("today")) {
		currentView.setWeekstart(-1);
	    } else if (beginningDay.equals("daybefore")) {
		currentView.setWeekstart(-2);
	    }
	}

	currentView.dimMode = dimMode;
	currentView.lightenWidgetText = isDoubleTapPending;
	if (dimMode == 1) {
	    currentView.setBackgroundColor(PersonalCalendarWidget.dimBackground);
	    currentView.doubleTapPending = isDoubleTapPending;
	}

	currentView.showDayHeader = showWeekday;
	// isBigFontsize forces size 14 and overrides the stored font size.
	final float fontSizeWidget = isBigFontsize ? 14.0F : fontsize;
	currentView.setFontsize(fontSizeWidget);

	currentView.setForecast(dailyWeatherForecast);

	// The first render with a fresh store loads its whole current range; later renders reuse those
	// events until onReceive discards the store.
	if (!widthOverridden && !storeLoaded) {
	    calendarStore.queryEvents(calendarStore.startCalendar.getTimeInMillis(), calendarStore.endCalendar.getTimeInMillis());
	    storeLoaded = true;
	}

	currentView.measure(width, height);
	currentView.layout(0, 0, width, height);
	currentView.draw(c);

	// roundCorners returns a new bitmap, which replaces the drawn one.
	bitmap = ImageViewRounded.roundCorners(context, bitmap, 2, bitmap.getWidth(), bitmap.getHeight(), false, false, false, false);
	return bitmap;
    }

    /**
     * Splits the height by ratio percent. The top part holds the date in the left third, drawn
     * straight onto the result, and a day schedule in the right two thirds, drawn into
     * monthbitmap. The bottom part holds the month grid, drawn into daybitmap. Example: height 400
     * and ratio 57 give a 228 px top and a 172 px bottom; at width 300 the date is 100 px wide and
     * the schedule 200 px.
     */
    public static Bitmap renderMonthCombiBitmap(Context context, boolean showWeeks, int weeks, boolean showWeekday, String beginningDay, int width,
	    int height, boolean widthOverridden, int ratio, int shift, int fontsize, int dimMode, boolean isDoubleTapPending, int fromTime, int toTime) {
	int monthheight = height * ratio / 100;
	final float scale = context.getResources().getDisplayMetrics().density;

	// An empty or reversed hour range, for example 18 to 8, falls back to the whole day, 0 to 24.
	if (toTime <= fromTime) {
	    fromTime = 0;
	    toTime = 24;
	}

	Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
	// A part with no height gets no bitmap: ratio 100 leaves no bottom part and ratio 0 no top
	// part. The matching canvas is then null and that part is skipped.
	Bitmap monthbitmap = monthheight > 0 ? Bitmap.createBitmap(width * 2 / 3, monthheight, Bitmap.Config.ARGB_4444) : null;
	Bitmap daybitmap = height - monthheight > 0 ? Bitmap.createBitmap(width, height - monthheight, Bitmap.Config.ARGB_4444) : null;

	Canvas c = new Canvas(bitmap);
	Canvas monthc = monthbitmap != null ? new Canvas(monthbitmap) : null;
	Canvas dayc = daybitmap != null ? new Canvas(daybitmap) : null;

	if (calendarStore == null) {
	    calendarStore = new CalendarStore();
	    calendarStore.initialize(context);
	    calendarStore.createCalendarAdapter(0);
	    storeLoaded = false;
	}

	CombiView cv = new CombiView(context, true);

	// draw month if there is space left
	Calendar c2 = Calendar.getInstance();

	// The month grid is anchored on today plus shift days. c2 keeps that date and later anchors
	// the date view as well; without a bottom part, c2 stays on today.
	if (dayc != null) {
	    MonthView currentView = cv.currentMonthView();
	    currentView.setCalendarService(calendarStore);

	    if (!widthOverridden) {
		c2.add(Calendar.DAY_OF_YEAR, shift);
		currentView.measureEventTime(c2);
	    }

	    currentView.setActualRowCount(showWeeks ? weeks : 6);

	    if (showWeeks) {
		if (beginningDay.equals("sunday")) {
		    currentView.setWeekstart(0);
		} else if (beginningDay.equals("monday")) {
		    currentView.setWeekstart(1);
		} else if (beginningDay.equals("today")) {
		    currentView.setWeekstart(-1);
		} else if (beginningDay.equals("daybefore")) {
		    currentView.setWeekstart(-2);
		}
	    }
	    currentView.showDayHeader = showWeekday;
	    currentView.setFontsize(fontsize);
	    currentView.setForecast(dailyWeatherForecast);

	    if (!widthOverridden && !storeLoaded) {
		calendarStore.queryEvents(calendarStore.startCalendar.getTimeInMillis(), calendarStore.endCalendar.getTimeInMillis());
		storeLoaded = true;
	    }

	    currentView.dimMode = dimMode;
	    currentView.lightenWidgetText = isDoubleTapPending;
	    if (dimMode == 1) {
		currentView.setBackgroundColor(PersonalCalendarWidget.dimBackground);
		currentView.doubleTapPending = isDoubleTapPending;
	    }

	    // Measured 2 dp shorter than its slot, which leaves the gap used when the parts are
	    // composed at the end.
	    currentView.measure(width,
		    (int) (height - monthheight - 2.0F * scale));
	    currentView.layout(0, 0, width, height - monthheight);
	    currentView.draw(dayc);
	}

	// draw date and day
	if (monthc != null) {
	    DateView dateView = cv.dateView();
	    dateView.setCalendarService(calendarStore);

	    // Reads the forecast cache directly through loadWeatherForecast, so this render can also
	    // send the weather update broadcast.
	    dateView.setForecast(loadWeatherForecast(context));

	    if (!widthOverridden) {
		dateView.measureEventTime(c2);
	    }

	    dateView.dimMode = dimMode;
	    if (dimMode == 1) {
		dateView.setBackgroundColor(PersonalCalendarWidget.dimBackground);
		dateView.doubleTapPending = isDoubleTapPending;
	    } else if (dimMode == 2) {
		dateView.setBackgroundColor(0);
	    }

	    // The date view is drawn straight onto the result canvas at the origin, so it occupies the
	    // top-left third.
	    dateView.measure(width / 3, monthheight);
	    dateView.layout(0, 0, width / 3, monthheight);
	    dateView.draw(c);

	    DayView dayView = cv.dayView();
	    dayView.setCalendarService(calendarStore);
	    // calendarMode 6 and the clamped hour range configure the schedule. The shift in days is
	    // added after resetDayCalendar.
	    dayView.dayFontSize = fontsize;
	    dayView.startHour = fromTime;
	    dayView.endHour = toTime;
	    dayView.calendarMode = 6;
	    dayView.resetDayCalendar();

	    if (!widthOverridden) {
		dayView.getCurrentCalendar().add(Calendar.DAY_OF_YEAR, shift);
	    }

	    dayView.dimMode = dimMode;
	    if (dimMode == 1) {
		dayView.setBackgroundColor(PersonalCalendarWidget.dimBackground);
		dayView.doubleTapPending = isDoubleTapPending;
	    } else if (dimMode == 2) {
		dayView.setBackgroundColor(0);
		dayView.doubleTapPending = isDoubleTapPending;
	    }

	    dayView.measure((int) (width * 2 / 3 - 2.0F * scale), monthheight);
	    dayView.layout(0, 0, width * 2 / 3, monthheight);
	    dayView.draw(monthc);
	}

	if (monthbitmap != null) {
	    // The schedule sits right of the date third, 2 dp further in. The month grid is placed 2
	    // dp below the top part.
	    c.drawBitmap(monthbitmap, width / 3 + 2.0F * scale, 0, null);
	}

	if (daybitmap != null) {
	    c.drawBitmap(daybitmap, 0, monthheight + 2.0F * scale, null);
	}

	return bitmap;
    }

    /**
     * Loads events from two weeks before the first of the month until two months after that point,
     * with one unguarded query, then sets the store's months around the window's end. Example on
     * 15 March: c2 becomes 1 March, then 15 February, then 15 April. The query covers 15 February
     * to 15 April, and the store's months are set to March and May. The guarded full-range query
     * follows.
     */
    public static Bitmap renderAgendaBitmap(Context context, int width, int height, boolean widthOverridden, int dimMode,
	    boolean isDoubleTapPending, boolean hideLongEvents) {
	// render Agenda
	Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);

	// dimMode 0 gets an opaque near-white background; the other modes keep the bitmap's initial
	// transparent pixels.
	if (dimMode == 0) {
	    bitmap.eraseColor(Color.rgb(250, 250, 250));
	}

	Canvas c = new Canvas(bitmap);

	Calendar c2 = Calendar.getInstance();
	c2.set(Calendar.DAY_OF_MONTH, 1);
	c2.add(Calendar.WEEK_OF_MONTH, -2);
	long timeMin = c2.getTimeInMillis();

	c2.add(Calendar.MONTH, 2);
	long timeMax = c2.getTimeInMillis();

	if (calendarStore == null) {
	    calendarStore = new CalendarStore();
	    calendarStore.initialize(context);
	    calendarStore.createCalendarAdapter(0);
	    storeLoaded = false;
	}

	calendarStore.startCalendar.set(Calendar.MONTH, c2.get(Calendar.MONTH) - 1);
	calendarStore.endCalendar.set(Calendar.MONTH, c2.get(Calendar.MONTH) + 1);

	// load agenda events
	calendarStore.queryEvents(timeMin, timeMax);

	AgendaView currentView = new AgendaView(context, true);
	currentView.setCalendarService(calendarStore);
	currentView.hideLongEvents = hideLongEvents;

	if (!widthOverridden && !storeLoaded) {
	    calendarStore.queryEvents(calendarStore.startCalendar.getTimeInMillis(), calendarStore.endCalendar.getTimeInMillis());
	    storeLoaded = true;
	}

	currentView.dimMode = dimMode;
	if (dimMode == 1) {
	    currentView.setBackgroundColor(PersonalCalendarWidget.dimBackground);
	    currentView.doubleTapPending = isDoubleTapPending;
	}

	currentView.measure(width, height);
	currentView.layout(0, 0, width, height);
	currentView.draw(c);

	bitmap = ImageViewRounded.roundCorners(context, bitmap, 3, bitmap.getWidth(), bitmap.getHeight(), false, false, false, false);
	return bitmap;
    }

    /**
     * Same event window as the agenda, except that timeMax moves 2 months only when the size is
     * not overridden. When it is overridden, timeMin equals timeMax, so the direct query spans no
     * time. The store's end month is set to the window end's month, not the month after it.
     */
    public static Bitmap renderTasksBitmap(Context context, int width, int height, boolean widthOverridden, int dimMode,
	    boolean isDoubleTapPending) {
	// render tasks
	Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);

	if (dimMode == 0) {
	    bitmap.eraseColor(Color.rgb(250, 250, 250));
	}

	Canvas c = new Canvas(bitmap);

	Calendar c2 = Calendar.getInstance();
	c2.set(Calendar.DAY_OF_MONTH, 1);
	c2.add(Calendar.WEEK_OF_MONTH, -2);
	long timeMin = c2.getTimeInMillis();

	if (!widthOverridden) {
	    c2.add(Calendar.MONTH, 2);
	}

	long timeMax = c2.getTimeInMillis();

	if (calendarStore == null) {
	    calendarStore = new CalendarStore();
	    calendarStore.initialize(context);
	    calendarStore.createCalendarAdapter(0);
	    storeLoaded = false;
	}

	calendarStore.startCalendar.set(Calendar.MONTH, c2.get(Calendar.MONTH) - 1);
	calendarStore.endCalendar.set(Calendar.MONTH, c2.get(Calendar.MONTH));

	// load events
	calendarStore.queryEvents(timeMin, timeMax);

	TasksView currentView = new TasksView(context, true);
	currentView.setCalendarService(calendarStore);

	if (!widthOverridden && !storeLoaded) {
	    calendarStore.queryEvents(calendarStore.startCalendar.getTimeInMillis(), calendarStore.endCalendar.getTimeInMillis());
	    storeLoaded = true;
	}

	currentView.dimMode = dimMode;
	if (dimMode == 1) {
	    currentView.setBackgroundColor(PersonalCalendarWidget.dimBackground);
	    currentView.doubleTapPending = isDoubleTapPending;
	}

	currentView.measure(width, height);
	currentView.layout(0, 0, width, height);
	currentView.draw(c);

	bitmap = ImageViewRounded.roundCorners(context, bitmap, 3, bitmap.getWidth(), bitmap.getHeight(), false, false, false, false);
	return bitmap;
    }

    /**
     * Draws the week grid anchored on today plus shift weeks. The event query sits inside the
     * widthOverridden guard, so overridden renders query nothing. pendingUpdate and isDisabled are
     * passed through to the view unchanged.
     */
    public static Bitmap renderWeekGridBitmap(Context context, boolean showMiniCalendarDays, String beginningDay, int width, int height,
	    boolean widthOverridden, int shift, int fontsize, int dimMode, boolean isDoubleTapPending, boolean singleline, int textColor,
	    boolean pendingUpdate, boolean isDisabled) {
	// render week grid
	Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
	Canvas c = new Canvas(bitmap);

	if (calendarStore == null) {
	    calendarStore = new CalendarStore();
	    calendarStore.initialize(context);
	    calendarStore.createCalendarAdapter(0);
	    storeLoaded = false;
	}

	WeekGridView weekGridView = new WeekGridView(context, true);
	weekGridView.setCalendarService(calendarStore);

	// Same week-start mapping as in the month view, but applied always here, not only in a weeks
	// mode.
	if (beginningDay.equals("sunday")) {
	    weekGridView.setWeekstart(0);
	} else if (beginningDay.equals("monday")) {
	    weekGridView.setWeekstart(1);
	} else if (beginningDay.equals("today")) {
	    weekGridView.setWeekstart(-1);
	} else if (beginningDay.equals("daybefore")) {
	    weekGridView.setWeekstart(-2);
	}

	if (!widthOverridden) {
	    Calendar calendar = Calendar.getInstance();
	    calendar.add(Calendar.WEEK_OF_YEAR, shift);
	    weekGridView.measureEventTime(calendar);

	    if (!storeLoaded) {
		calendarStore.queryEvents(calendarStore.startCalendar.getTimeInMillis(), calendarStore.endCalendar.getTimeInMillis());
		storeLoaded = true;
	    }
	}

	weekGridView.setForecast(dailyWeatherForecast);
	weekGridView.fontSizeWidget = fontsize;
	weekGridView.showMiniCalendar = showMiniCalendarDays;
	weekGridView.todayHighlightDisabled = isDisabled;
	weekGridView.dimMode = dimMode;
	weekGridView.lightenWidgetText = isDoubleTapPending;
	if (dimMode == 1) {
	    weekGridView.setBackgroundColor(PersonalCalendarWidget.dimBackground);
	    weekGridView.doubleTapPending = isDoubleTapPending;
	}

	weekGridView.pendingUpdate = pendingUpdate;
	weekGridView.singleLine = singleline;
	weekGridView.textColor = textColor;

	weekGridView.measure(width, height);
	weekGridView.layout(0, 0, width, height);
	weekGridView.draw(c);

	bitmap = ImageViewRounded.roundCorners(context, bitmap, 2, bitmap.getWidth(), bitmap.getHeight(), false, false, false, false);
	return bitmap;
    }

    /**
     * Builds a WeekView and draws two of its child views separately: the caption strip into the
     * top 50 dp, and the day columns, with calendarMode 4, into a bitmap that is then drawn below
     * the strip. Example: at density 2 the header is 100 px, so a 300 px widget leaves 200 px for
     * the days. Math.max keeps the day bitmap at least 1 px high for very short widgets.
     */
    public static Bitmap renderWeekBitmap(Context context, boolean hideWeekend, String beginningDay, int width, int height, boolean widthOverridden,
	    int fontsizeWidget, int fromTime, int toTime, int dimMode, int shift) {
	final float scale = context.getResources().getDisplayMetrics().density;

	int headerheight = (int) (50 * scale);

	if (toTime <= fromTime) {
	    fromTime = 0;
	    toTime = 24;
	}

	Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
	Bitmap daybitmap = Bitmap.createBitmap(width, Math.max(1, height - headerheight), Bitmap.Config.ARGB_4444);

	Canvas c = new Canvas(bitmap);
	Canvas dayc = new Canvas(daybitmap);

	if (calendarStore == null) {
	    calendarStore = new CalendarStore();
	    calendarStore.initialize(context);
	    calendarStore.createCalendarAdapter(0);
	    storeLoaded = false;
	}

	WeekView weekview = new WeekView(context, true, calendarStore);
	// Both views are found by tag inside the flipper's current page, so the layout must carry
	// these tags.
	DayView dayView = (DayView) ((ViewFlipper) weekview.findViewById(ViewIds.WeekPageFlipper)).getCurrentView().findViewWithTag("DayView");
	dayView.setCalendarService(calendarStore);

	if (beginningDay.equals("sunday")) {
	    dayView.setWeekstart(0);
	} else if (beginningDay.equals("monday")) {
	    dayView.setWeekstart(1);
	} else if (beginningDay.equals("today")) {
	    dayView.setWeekstart(-1);
	} else if (beginningDay.equals("daybefore")) {
	    dayView.setWeekstart(-2);
	}

	if (!widthOverridden) {
	    Calendar c2 = Calendar.getInstance();
	    dayView.measureEventTime(c2);
	}

	if (!widthOverridden && !storeLoaded) {
	    calendarStore.queryEvents(calendarStore.startCalendar.getTimeInMillis(), calendarStore.endCalendar.getTimeInMillis());
	    storeLoaded = true;
	}

	dayView.calendarMode = 4;
	// hideWeekend is a static field on DayView and on WeekCaptionView, so the value set here
	// applies to every instance of those classes in the process.
	DayView.hideWeekend = hideWeekend;
	dayView.startHour = fromTime;
	dayView.endHour = toTime;
	dayView.columnFontSize = fontsizeWidget;

	dayView.dimMode = dimMode;
	if (dimMode == 1) {
	    dayView.setBackgroundColor(PersonalCalendarWidget.dimBackground);
	} else if (dimMode == 2) {
	    dayView.setBackgroundColor(0);
	}

	if (!widthOverridden) {
	    // move to the selected week
	    dayView.getCurrentCalendar().add(Calendar.WEEK_OF_YEAR, shift);
	}

	// The view is first anchored on today, then moved by shift weeks through its current calendar.
	dayView.measure(width, height - headerheight);
	dayView.layout(0, 0, width, height - headerheight);
	dayView.draw(dayc);

	WeekCaptionView weekCaptionView = (WeekCaptionView) ((ViewFlipper) weekview.findViewById(ViewIds.WeekPageFlipper)).getCurrentView().findViewWithTag(
		"WeekCaptionView");
	weekCaptionView.setCalendarService(calendarStore);
	weekCaptionView.calendarMode = 4;

	// Set for the same reason as on DayView, so that the caption columns match the day columns.
	WeekCaptionView.hideWeekend = hideWeekend;

	weekCaptionView.dimMode = dimMode;
	if (dimMode == 1) {
	    weekCaptionView.setBackgroundColor(PersonalCalendarWidget.dimBackground);
	} else if (dimMode == 2) {
	    weekCaptionView.setBackgroundColor(0);
	}

	weekCaptionView.measure(width, headerheight);
	weekCaptionView.layout(0, 0, width, headerheight);
	weekCaptionView.draw(c);

	// The day columns are drawn onto the result below the header strip.
	c.drawBitmap(daybitmap, 0, headerheight, null);

	bitmap = ImageViewRounded.roundCorners(context, bitmap, 3, bitmap.getWidth(), bitmap.getHeight(), false, false, false, false);
	return bitmap;
    }

    /**
     * Keeps a 140 dp strip at the bottom for a one-row month view. Everything above the strip
     * holds the date (left third) and the day schedule (right two thirds). Example: height 500 at
     * density 2 gives monthheight 500 - 280 = 220 on top. When the height is 140 dp or less,
     * monthheight is 0 or negative, so there is no top part and the strip fills the widget.
     */
    public static Bitmap renderDayBitmap(Context context, String beginningDay, int width, int height, boolean widthOverridden, int shift,
	    int fontsizeWidget, int fromTime, int toTime, int dimMode, boolean isDoubleTapPending, boolean pendingUpdate) {
	final float scale = context.getResources().getDisplayMetrics().density;
	int monthheight = height - (int) (scale * 140);

	if (toTime <= fromTime) {
	    fromTime = 0;
	    toTime = 24;
	}

	Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
	Bitmap monthbitmap = monthheight > 0 ? Bitmap.createBitmap(width * 2 / 3, monthheight, Bitmap.Config.ARGB_4444) : null;
	Bitmap daybitmap = height - monthheight > 0 ? Bitmap.createBitmap(width, height - monthheight, Bitmap.Config.ARGB_4444) : null;

	Canvas c = new Canvas(bitmap);
	Canvas monthc = monthbitmap != null ? new Canvas(monthbitmap) : null;
	Canvas dayc = daybitmap != null ? new Canvas(daybitmap) : null;

	if (calendarStore == null) {
	    calendarStore = new CalendarStore();
	    calendarStore.initialize(context);
	    calendarStore.createCalendarAdapter(0);
	    storeLoaded = false;
	}

	CombiView combiView = new CombiView(context, true);

	// draw month if there is space left
	Calendar c2 = Calendar.getInstance();

	if (dayc != null) {
	    // Anchored on today plus shift days. The shared c2 then anchors the date view too.
	    MonthView currentView = combiView.currentMonthView();
	    currentView.setCalendarService(calendarStore);

	    if (!widthOverridden) {
		c2.add(Calendar.DAY_OF_YEAR, shift);
		currentView.measureEventTime(c2);
	    }

	    // A single row turns the month view into a one-week strip.
	    currentView.setActualRowCount(1);

	    if (beginningDay.equals("sunday")) {
		currentView.setWeekstart(0);
	    } else if (beginningDay.equals("monday")) {
		currentView.setWeekstart(1);
	    } else if (beginningDay.equals("today")) {
		currentView.setWeekstart(-1);
	    } else if (beginningDay.equals("daybefore")) {
		currentView.setWeekstart(-2);
	    }

	    if (!widthOverridden && !storeLoaded) {
		calendarStore.queryEvents(calendarStore.startCalendar.getTimeInMillis(), calendarStore.endCalendar.getTimeInMillis());
		storeLoaded = true;
	    }

	    currentView.setFontsize(fontsizeWidget);
	    currentView.dimMode = dimMode;
	    currentView.lightenWidgetText = isDoubleTapPending;
	    if (dimMode == 1) {
		currentView.setBackgroundColor(PersonalCalendarWidget.dimBackground);
		currentView.doubleTapPending = isDoubleTapPending;
	    }

	    currentView.measure(width, height - monthheight);
	    currentView.layout(0, 0, width, height - monthheight);
	    currentView.draw(dayc);
	}

	// draw date and day
	if (monthc != null) {
	    DateView dateView = combiView.dateView();
	    dateView.setCalendarService(calendarStore);
	    dateView.calendarMode = 6;
	    // Unlike the combi render, this one uses the cached static forecast rather than reloading
	    // it.
	    dateView.setForecast(dailyWeatherForecast);

	    if (!widthOverridden) {
		dateView.measureEventTime(c2);
	    }

	    dateView.dimMode = dimMode;
	    if (dimMode == 1) {
		dateView.setBackgroundColor(PersonalCalendarWidget.dimBackground);
		dateView.doubleTapPending = isDoubleTapPending;
	    } else if (dimMode == 2) {
		dateView.setBackgroundColor(0);
		dateView.doubleTapPending = isDoubleTapPending;
	    }

	    dateView.pendingUpdate = pendingUpdate;
	    dateView.measure(width / 3, monthheight);
	    dateView.layout(0, 0, width / 3, monthheight);
	    dateView.draw(c);

	    DayView dayView = combiView.dayView();

	    if (toTime <= fromTime) {
		fromTime = 0;
		toTime = 24;
	    }
	    // The schedule is moved by shift days after resetDayCalendar, like in the combi render.
	    dayView.startHour = fromTime;
	    dayView.endHour = toTime;
	    dayView.calendarMode = 6;

	    dayView.setCalendarService(calendarStore);
	    dayView.resetDayCalendar();

	    if (!widthOverridden) {
		dayView.getCurrentCalendar().add(Calendar.DAY_OF_YEAR, shift);
	    }

	    dayView.dayFontSize = fontsizeWidget;
	    dayView.dimMode = dimMode;
	    if (dimMode == 1) {
		dayView.setBackgroundColor(PersonalCalendarWidget.dimBackground);
		dayView.doubleTapPending = isDoubleTapPending;
	    } else if (dimMode == 2) {
		dayView.setBackgroundColor(0);
		dayView.doubleTapPending = isDoubleTapPending;
	    }

	    dayView.measure(width * 2 / 3, monthheight);
	    dayView.layout(0, 0, width * 2 / 3, monthheight);
	    dayView.draw(monthc);
	}

	if (monthbitmap != null) {
	    // Unlike the combi render, the parts are placed with no 2 dp gap.
	    c.drawBitmap(monthbitmap, width / 3, 0, null);
	}

	if (daybitmap != null) {
	    c.drawBitmap(daybitmap, 0, monthheight, null);
	}

	bitmap = ImageViewRounded.roundCorners(context, bitmap, 3, bitmap.getWidth(), bitmap.getHeight(), false, false, false, false);
	return bitmap;
    }

    /**
     * Draws the year column view below a month caption strip. The strip's height is the year font
     * dimension plus 8, multiplied by density, and tripled when expanded. Example: a 20 px
     * dimension at density 2 gives 56 px, or 168 when expanded. fontsizeWidget is passed on as
     * cellRows.
     */
    public static Bitmap renderYearBitmap(Context context, int width, int height, boolean widthOverridden, boolean expandCells, int fontsizeWidget,
	    int dimMode, boolean isDoubleTapPending, boolean expanded) {
	final float scale = context.getResources().getDisplayMetrics().density;

	Resources resources = context.getResources();
	// getDimension already returns pixels for the current display.
	final float fontSize = resources.getDimension(ResourceIds.globalfontsizeyear);

	int headerheight = (int) ((fontSize + 8.0F) * scale);

	if (expanded) {
	    headerheight *= 3;
	}

	Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
	Bitmap daybitmap = Bitmap.createBitmap(width, Math.max(1, height - headerheight), Bitmap.Config.ARGB_4444);

	Canvas c = new Canvas(bitmap);
	Canvas dayc = new Canvas(daybitmap);

	if (calendarStore == null) {
	    calendarStore = new CalendarStore();
	    calendarStore.initialize(context);
	    calendarStore.createCalendarAdapter(0);
	    storeLoaded = false;
	}

	YearColumnView weekview = new YearColumnView(context, true);
	weekview.showCurrentDate = expanded;
	weekview.setCalendarService(calendarStore);

	if (!widthOverridden) {
	    weekview.measureEventTime(Calendar.getInstance());
	}

	weekview.setExpandCells(expandCells);

	weekview.calendarMode = 7;

	if (!widthOverridden && !storeLoaded) {
	    calendarStore.queryEvents(calendarStore.startCalendar.getTimeInMillis(), calendarStore.endCalendar.getTimeInMillis());
	    storeLoaded = true;
	}

	weekview.cellRows = fontsizeWidget;
	weekview.dimMode = dimMode;

	if (dimMode == 1) {
	    weekview.setBackgroundColor(PersonalCalendarWidget.dimBackground);
	    weekview.doubleTapPending = isDoubleTapPending;
	}

	weekview.measure(width, height - headerheight);
	weekview.layout(0, 0, width, height - headerheight);
	// The columns are drawn into their own bitmap, which is placed below the caption at the end.
	weekview.draw(dayc);

	YearColumnTitleView monthCaptionView = new YearColumnTitleView(context, true);
	monthCaptionView.expanded = expanded;

	monthCaptionView.dimMode = dimMode;
	if (dimMode == 1) {
	    monthCaptionView.setBackgroundColor(PersonalCalendarWidget.dimBackground);
	}

	monthCaptionView.measure(width, headerheight);
	monthCaptionView.layout(0, 0, width, headerheight);
	monthCaptionView.draw(c);

	c.drawBitmap(daybitmap, 0, headerheight, null);

	bitmap = ImageViewRounded.roundCorners(context, bitmap, 3, bitmap.getWidth(), bitmap.getHeight(), false, false, false, false);
	return bitmap;
    }

    public static void loadEventWindow(Context context) {
	// from two weeks before the first of the month up to two months later
	Calendar c2 = Calendar.getInstance();
	// Uses the same window as renderAgendaBitmap: about two weeks before the first of the month,
	// to two months after that point.
	c2.set(Calendar.DAY_OF_MONTH, 1);
	c2.add(Calendar.WEEK_OF_MONTH, -2);
	long timeMin = c2.getTimeInMillis();

	c2.add(Calendar.MONTH, 2);
	long timeMax = c2.getTimeInMillis();

	if (calendarStore == null) {
	    calendarStore = new CalendarStore();
	    calendarStore.initialize(context);
	    calendarStore.createCalendarAdapter(0);
	    storeLoaded = false;
	}

	// The store's months are set around the window's end. storeLoaded is left unchanged, so the
	// next guarded render still runs its own full-range query.
	calendarStore.startCalendar.set(Calendar.MONTH, c2.get(Calendar.MONTH) - 1);
	calendarStore.endCalendar.set(Calendar.MONTH, c2.get(Calendar.MONTH) + 1);

	// load events
	calendarStore.queryEvents(timeMin, timeMax);
    }

    /**
     * The field names cross over: dailyWeatherForecast gets the loadWeatherForecast result, and
     * weatherForecast gets the loadDailyWeatherForecast result.
     */
    protected static void updateWeatherData(Context context) {
	dailyWeatherForecast = loadWeatherForecast(context);
	weatherForecast = loadDailyWeatherForecast(context);
    }

    /**
     * Returns null unless default_showWeather is on. A slot number comes from the package name's
     * length minus 10, set to 2 when above 14; for example a length of 30 gives 20 and then 2. If
     * the cache for that slot is under 120 minutes old, it parses the daily JSON for a slot above
     * 0 and the plain forecast otherwise, and a parse error yields null. An older cache instead
     * triggers an update broadcast and returns null for this pass.
     */
    private static WeatherForecast loadWeatherForecast(Context context) {
	WeatherForecast forecast = null;

	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	boolean enabled = prefs.getBoolean("default_showWeather", false);

	if (enabled) {
	    int date = context.getPackageName().length() - 10;
	    if (date > 14) {
		date = 2;
	    }

	    int age = WeatherCache.getMinutesSinceUpdate(context, date);

	    if (age < 120) {
		String json = date > 0 ? WeatherCache.loadDailyForecast(context) : WeatherCache.loadForecast(context);

		if (json != null) {
		    new WeatherForecast();
		    try {
			forecast = ResourceIds.parsePrimaryForecast(json);
		    } catch (Exception e) {
		    }
		}
	    } else {
		// request new weather data
		final Intent dataService = new Intent("de.meldaza.personalcalendar.UPDATE_WEATHER");
		// The broadcast only asks for fresh data; the forecast is picked up on a later update
		// pass.
		if (context != null) {
		    context.sendBroadcast(dataService);
		}
	    }
	}

	return forecast;
    }

    /**
     * Same flow as loadWeatherForecast, but always on slot 0 with the plain forecast and the
     * fallback parser.
     */
    private static WeatherForecast loadDailyWeatherForecast(Context context) {
	WeatherForecast forecast = null;

	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	boolean enabled = prefs.getBoolean("default_showWeather", false);

	if (enabled) {
	    int age = WeatherCache.getMinutesSinceUpdate(context, 0);

	    if (age < 120) {
		String json = WeatherCache.loadForecast(context);

		if (json != null) {
		    new WeatherForecast();
		    try {
			forecast = ResourceIds.parseFallbackForecast(json);
		    } catch (Exception e) {
		    }
		}
	    } else {
		// request new weather data
		final Intent dataService = new Intent("de.meldaza.personalcalendar.UPDATE_WEATHER");
		if (context != null) {
		    context.sendBroadcast(dataService);
		}
	    }
	}

	return forecast;
    }

    /**
     * Defers to AppWidgetProvider alone; no preferences or PNG files are removed for the deleted
     * ids.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
	super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
	super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
	super.onEnabled(context);
    }

    /**
     * super dispatches the standard widget broadcasts first, so only the custom and system actions
     * below are extra. A provider-changed broadcast is ignored while PersonalCalendarMain.started
     * is true. The handled actions fall into three groups: size and settings buttons, data or
     * clock changes, and navigation.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
	super.onReceive(context, intent);

	if (!(this instanceof WidgetOverview)) {
	    if (intent != null && intent.getAction() != null) {
		// The inner block runs for any action other than provider-changed, and for
		// provider-changed only when the main activity has not started.
		if (!intent.getAction().equals(Intent.ACTION_PROVIDER_CHANGED) || !PersonalCalendarMain.started) {
		    // only reload if main is not running
		    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

		    if (intent.getAction().equals("de.meldaza.personalcalendar.SIZE_MODIFIED1")
			    || intent.getAction().equals("de.meldaza.personalcalendar.SIZE_MODIFIED2")
			    || intent.getAction().equals("de.meldaza.personalcalendar.SIZE_MODIFIED3")
			    || intent.getAction().equals("de.meldaza.personalcalendar.SIZE_MODIFIED4")
			    || intent.getAction().equals("de.meldaza.personalcalendar.SIZE_MODIFIED1A")
			    || intent.getAction().equals("de.meldaza.personalcalendar.SIZE_MODIFIED2A")
			    || intent.getAction().equals("de.meldaza.personalcalendar.SIZE_MODIFIED3A")
			    || intent.getAction().equals("de.meldaza.personalcalendar.SIZE_MODIFIED4A")
			    || intent.getAction().equals("de.meldaza.personalcalendar.SIZE_MODIFIED5")
			    || intent.getAction().equals("de.meldaza.personalcalendar.NAV_SETTINGS")) {
			// The id defaults to 0 if missing. It must match an id registered for this runtime
			// class, so each subclass handles only its own widgets.
			int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

			if (appWidgetManager != null) {
			    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, this.getClass()));

			    if (appWidgetIds != null && appWidgetIds.length > 0) {
				for (int appWidgetId : appWidgetIds) {
				    if (appWidgetId == id) {
					SharedPreferences.Editor editor;
					SharedPreferences preferences = context.getSharedPreferences(
						"de.meldaza.personalcalendar.AppWidgetProvider", 0);

					boolean finishConfig = false;

					editor = preferences.edit();
					// Offsets build up across taps. Example: dx 0, then SIZE_MODIFIED1A makes it
					// 100, and a following SIZE_MODIFIED2 makes it 90.
					int dx = preferences.getInt("dx_" + id, 0);
					int dy = preferences.getInt("dy_" + id, 0);

					int rows = preferences.getInt("numRows_" + id, 0);
					int columns = preferences.getInt("numColumns_" + id, 0);

					if (intent.getAction().equals("de.meldaza.personalcalendar.SIZE_MODIFIED1")) {
					    dx += 10;
					} else if (intent.getAction().equals("de.meldaza.personalcalendar.SIZE_MODIFIED2")) {
					    dx -= 10;
					} else if (intent.getAction().equals("de.meldaza.personalcalendar.SIZE_MODIFIED3")) {
					    dy += 10;
					} else if (intent.getAction().equals("de.meldaza.personalcalendar.SIZE_MODIFIED4")) {
					    dy -= 10;
					} else if (intent.getAction().equals("de.meldaza.personalcalendar.SIZE_MODIFIED1A")) {
					    dx += 100;
					} else if (intent.getAction().equals("de.meldaza.personalcalendar.SIZE_MODIFIED2A")) {
					    dx -= 100;
					} else if (intent.getAction().equals("de.meldaza.personalcalendar.SIZE_MODIFIED3A")) {
					    dy += 100;
					} else if (intent.getAction().equals("de.meldaza.personalcalendar.SIZE_MODIFIED4A")) {
					    dy -= 100;
					} else if (intent.getAction().equals("de.meldaza.personalcalendar.SIZE_MODIFIED5")) {
					    // save size
					    editor.putBoolean("sizeAdjustment_" + id, false);
					    // Saving clears the size dialog flag and stores the offsets under the grid
					    // size, not the widget id. Example: 4 columns, 2 rows, dx 90 and dy -10
					    // store "4x2" = "90x-10".
					    editor.putString(columns + "x" + rows, dx + "x" + dy);
					    finishConfig = true;
					} else if (intent.getAction().equals("de.meldaza.personalcalendar.NAV_SETTINGS")) {
					    // Opens the configuration activity for this widget with reconfig set to
					    // true. FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a
					    // receiver. The return skips the commit, and this action makes no edits
					    // anyway.
					    Intent configIntent = new Intent(context, PCWidgetConfigActivity.class);
					    configIntent.setAction(Intent.ACTION_MAIN);
					    configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					    Bundle makeextras = new Bundle();
					    makeextras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
					    makeextras.putBoolean("reconfig", true);
					    configIntent.replaceExtras(makeextras);
					    context.startActivity(configIntent);
					    return;
					}

					// For all other actions handled here, the new offsets are saved before
					// redrawing, because updateWidgetViews reads dx_ and dy_ as its fallback size.
					editor.putInt("dx_" + id, dx);
					editor.putInt("dy_" + id, dy);

					editor.commit();

					if (!finishConfig) {
					    // A size step redraws only this widget, passing dx and dy as the size and
					    // no click intent. Below API 16 that sets widthOverridden, and
					    // computeWidgetSize adds the offsets to the cell size. Saving redraws all
					    // widgets of this provider through onUpdate.
					    updateWidgetViews(context, appWidgetManager, appWidgetId, null, rows, columns, true, dx, dy, null);
					} else {
					    onUpdate(context, appWidgetManager, appWidgetIds);
					}
				    }
				}
			    }
			}
		    } else if (intent.getAction().equals("de.meldaza.personalcalendar.EVENT_MODIFIED")
			    || intent.getAction().equals("de.meldaza.personalcalendar.CONFIGURATION_CHANGED")
			    || intent.getAction().equals(Intent.ACTION_PROVIDER_CHANGED)
			    || intent.getAction().equals("de.meldaza.personalcalendar.MIDNIGHT_PASSED")
			    || intent.getAction().equals(Intent.ACTION_TIME_CHANGED)
			    || intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)
			    || intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED) || intent.getAction().equals(Intent.ACTION_DATE_CHANGED)) {
			if (appWidgetManager != null) {
			    // Only the clock, date and locale broadcasts reset the shared today value; event,
			    // configuration and provider changes leave it unchanged.
			    if (intent.getAction().equals("de.meldaza.personalcalendar.MIDNIGHT_PASSED")
				    || intent.getAction().equals(Intent.ACTION_TIME_CHANGED)
				    || intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)
				    || intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)
				    || intent.getAction().equals(Intent.ACTION_DATE_CHANGED)) {
				// reset today
				CalendarView.updateToday();
			    }

			    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, this.getClass()));

			    if (appWidgetIds != null && appWidgetIds.length > 0) {
				// drop the cached events so they are loaded again
				calendarStore = null;
				storeLoaded = false;

				// reset navigation offsets
				SharedPreferences.Editor editor = context.getSharedPreferences("de.meldaza.personalcalendar.AppWidgetProvider", 0).edit();
				// Every widget is moved back to today, whichever of these broadcasts arrived.
				for (int widgetId : appWidgetIds) {
				    editor.putInt("shift_" + widgetId, 0);
				}

				editor.commit();
				onUpdate(context, appWidgetManager, appWidgetIds);
			    }
			}
		    } else if (intent.getAction().equals("de.meldaza.personalcalendar.NAV_LEFT")
			    || intent.getAction().equals("de.meldaza.personalcalendar.NAV_RIGHT")
			    || intent.getAction().equals("de.meldaza.personalcalendar.NAV_TODAY")) {
			int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

			if (appWidgetManager != null) {
			    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, this.getClass()));

			    if (appWidgetIds != null && appWidgetIds.length > 0) {
				for (int appWidgetId : appWidgetIds) {
				    if (appWidgetId == id) {
					SharedPreferences.Editor editor;
					SharedPreferences preferences = context.getSharedPreferences(
						"de.meldaza.personalcalendar.AppWidgetProvider", 0);

					// Left subtracts 1, right adds 1, and today resets to 0. Example: two right
					// taps after a reset leave shift 2.
					int shift = preferences.getInt("shift_" + id, 0);

					if (intent.getAction().equals("de.meldaza.personalcalendar.NAV_LEFT")) {
					    shift--;
					} else if (intent.getAction().equals("de.meldaza.personalcalendar.NAV_RIGHT")) {
					    shift++;
					} else if (intent.getAction().equals("de.meldaza.personalcalendar.NAV_TODAY")) {
					    shift = 0;
					}

					editor = preferences.edit();
					editor.putInt("shift_" + id, shift);
					// The store is discarded because its range was widened or moved for the old
					// offset; the next render builds and queries a fresh one.
					calendarStore = null;
					storeLoaded = false;

					editor.commit();

					// Interim update: a bare widget_layout with the progress bar visible replaces
					// the widget until the render hides the bar again.
					android.widget.RemoteViews updateViews = new android.widget.RemoteViews(context.getPackageName(),
						ResourceIds.widget_layout);

					updateViews.setViewVisibility(ViewIds.progressbar, View.VISIBLE);
					appWidgetManager.updateAppWidget(appWidgetId, updateViews);

					// Only the widget that was navigated is redrawn.
					onUpdate(context, appWidgetManager, new int[] { appWidgetId });
				    }
				}
			    }
			}
		    }
		}
	    }
	}
    }
}
