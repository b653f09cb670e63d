/*
 * Renders a calendar home-screen widget: each instance gets a calendar view drawn into a PNG file,
 * and that file is shown through RemoteViews together with today's date, up to three weather
 * forecast slots and navigation buttons. Broadcasts arrive in onReceive. There they trigger or
 * schedule weather reloads, open the configuration activity, or reset or change each widget's
 * "shift", and then call onUpdate, which reaches updateWidget through updateWidgets. Every
 * per-widget setting lives in one SharedPreferences file, under keys ending in the widget id; the
 * navigation handlers write these keys and updateWidget reads them. Resizes reach updateWidget
 * through onAppWidgetOptionsChanged.
 */
package de.meldaza.personalcalendar.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import de.meldaza.personalcalendar.PersonalCalendarMain;
import de.meldaza.personalcalendar.utils.WeatherDetails;
import de.meldaza.personalcalendar.utils.ForecastItem;
import de.meldaza.personalcalendar.view.CalendarView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import unnamed.ColorProfile;
import unnamed.ResourceIds;
import unnamed.ViewIds;

// Klasse = Manager für im Widget angezeigte Inhalte
public class WidgetOverview extends PersonalCalendarWidget {
	private static final String TAG = WidgetOverview.class.getSimpleName();

	/**
	 * Builds the component a tap on the widget launches. One activity class name is appended to
	 * the package name when the package matches exactly (ignoring case), the other class name
	 * otherwise. It then hands off to updateWidgets, which redraws every given id after deleting
	 * its cached bitmap.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
	                     int[] appWidgetIds) {
        ComponentName widgetMainClass = null;
        if (context.getPackageName().equalsIgnoreCase("de.meldaza.personalcalendar")) {
        	widgetMainClass = new ComponentName(context.getPackageName(), context.getPackageName()+".PersonalCalendar");
	    } else {
	    	widgetMainClass = new ComponentName(context.getPackageName(), context.getPackageName()+".PersonalCalendarFree");
	    }
	    updateWidgets(context, widgetMainClass, appWidgetManager, appWidgetIds, 4, 4, true);
	}
	
	/**
	 * Runs the base class handling first, then branches on the action string. Weather actions are
	 * handled first, independently of the later chain. That chain picks exactly one of three
	 * groups: settings, full refresh, or navigation. An intent with a null action is ignored after
	 * the base class has seen it.
	 */
	@Override
	public void onReceive(Context context, Intent newIntent) {
        super.onReceive(context, newIntent);
        if (newIntent != null && newIntent.getAction() != null) {
        	Log.v(TAG, "WidgetOverview received "+newIntent.getAction());
	
	        // ACTION_PROVIDER_CHANGED is dropped while PersonalCalendarMain.started is true;
	        // otherwise it falls into the full-refresh branch below.
	        if (newIntent.getAction().equals(Intent.ACTION_PROVIDER_CHANGED) && PersonalCalendarMain.started == true) {
	        	// nothing to do
	        }
	        else {
		        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		
		        // Wetter-Daten aktualisieren
		        if (!newIntent.getAction().equals("de.meldaza.personalcalendar.WEATHER_UPDATED")) {
					// Every action except WEATHER_UPDATED touches the weather. MIDNIGHT_PASSED
					// only schedules a delayed reload, and any other action reloads at once.
					if (newIntent.getAction().equals("de.meldaza.personalcalendar.MIDNIGHT_PASSED")) {
						// Wetter-Reload zufällig innerhalb der nächsten 0-60 Min. auslösen
						int randomMinutes = new Random().nextInt(60);
						// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on
						// each midnight. AlarmManager.set replaces an alarm already scheduled for
						// an equal intent, so at most one delayed reload is pending.
						PendingIntent pIntentReloadWeather = PendingIntent.getBroadcast(context, 0, new Intent("de.meldaza.personalcalendar.RELOAD_WEATHER"), PendingIntent.FLAG_UPDATE_CURRENT);
						AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
						// nextInt(60) gives 0 to 59 minutes, converted to milliseconds; for
						// example, 37 becomes 37*60*1000 = 2,220,000 ms. ELAPSED_REALTIME counts
						// from boot and does not wake the device, so the reload may run later than
						// that.
						alarmManager.set(AlarmManager.ELAPSED_REALTIME, new Long(SystemClock.elapsedRealtime() + (randomMinutes*60*1000)), pIntentReloadWeather);
					}
					else {
						updateWeatherData(context);
					}
		        }
	
		        // A RELOAD_WEATHER broadcast also passes the check above, so it reaches
		        // updateWeatherData from both places.
		        if ("de.meldaza.personalcalendar.RELOAD_WEATHER".equals(newIntent.getAction())) {
					updateWeatherData(context);
				}

		        // Settings des Widgets öffnen
		        if (newIntent.getAction().equals("de.meldaza.personalcalendar.NAV_SETTINGS")) {
					// Without the extra the id is INVALID_APPWIDGET_ID, which matches no installed
					// widget, so nothing happens.
					int widgetId = newIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
					if (appWidgetManager != null) {
						{
							// Acts only if the sending id still belongs to this provider.
							int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, getClass()));
							if (appWidgetIds != null && appWidgetIds.length > 0) {
								for (int currentWidgetId : appWidgetIds) { 
									if (currentWidgetId == widgetId) {
										if (newIntent.getAction().equals("de.meldaza.personalcalendar.NAV_SETTINGS")) {
											// Konfiguration öffnen
											Intent configActivity = new Intent(context, PCWidgetOverviewConfigActivity.class);
											configActivity.setAction(Intent.ACTION_MAIN);
											// NEW_TASK is required because a broadcast receiver's
											// context is not an activity.
											configActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											Bundle extras = new Bundle();
											extras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, currentWidgetId);
											// The configuration activity gets the widget id and
											// reconfig=true as its only extras.
											extras.putBoolean("reconfig", true);
											configActivity.replaceExtras(extras);
											context.startActivity(configActivity);
											// Returning here skips every later branch, so opening
											// settings does not redraw the widget.
											return;
										}
										else {
											onUpdate(context, appWidgetManager, appWidgetIds);
										}
									}
								}
							}
						}
					}
		        }
		        // App-Widget Update erforderlich?
		        else if (newIntent.getAction().equals("de.meldaza.personalcalendar.EVENT_MODIFIED") ||
		        		     newIntent.getAction().equals("de.meldaza.personalcalendar.CONFIGURATION_CHANGED") ||
		        		     newIntent.getAction().equals(Intent.ACTION_PROVIDER_CHANGED) ||
		        		     newIntent.getAction().equals("de.meldaza.personalcalendar.MIDNIGHT_PASSED") ||
		        		     newIntent.getAction().equals("android.intent.action.TIME_SET") ||
		        		     newIntent.getAction().equals("android.intent.action.TIMEZONE_CHANGED") ||
		        		     newIntent.getAction().equals("android.intent.action.LOCALE_CHANGED") ||
		        		     newIntent.getAction().equals("android.intent.action.DATE_CHANGED") ||
		        		     newIntent.getAction().equals("de.meldaza.personalcalendar.WEATHER_UPDATED")
		        		     ) {
					if (appWidgetManager != null)  {
						// Views aktualisieren
						if (newIntent.getAction().equals("de.meldaza.personalcalendar.MIDNIGHT_PASSED") ||
								newIntent.getAction().equals("android.intent.action.TIME_SET") ||
								newIntent.getAction().equals("android.intent.action.TIMEZONE_CHANGED") ||
								newIntent.getAction().equals("android.intent.action.LOCALE_CHANGED") ||
								newIntent.getAction().equals("android.intent.action.DATE_CHANGED")) {
							// The date-related actions refresh CalendarView's notion of today
							// before anything is rendered.
							CalendarView.updateToday();
						}

						ComponentName widgetMainClass = new ComponentName(context, getClass());
						int[] appWidgetIds = appWidgetManager.getAppWidgetIds(widgetMainClass);

						if (appWidgetIds != null) {
							if (appWidgetIds.length > 0) {
								calendarStore = null;
								storeLoaded = false;

								// Shift zurücksetzen
								SharedPreferences widgetPrefs = context.getSharedPreferences("de.meldaza.personalcalendar.AppWidgetProvider", 0);
								SharedPreferences.Editor widgetPrefsEditor = widgetPrefs.edit();
								// Every widget of this provider is put back to shift 0, so an
								// edited event, a settings change or a midnight rollover always
								// shows the current period again.
								for (int i=0; i<appWidgetIds.length; i++) {
									int shift = 0;
									widgetPrefsEditor.putInt("shift_"+appWidgetIds[i], shift);
								}
								// commit writes synchronously, so the onUpdate call below already
								// reads the reset shifts.
								widgetPrefsEditor.commit();

								onUpdate(context, appWidgetManager, appWidgetIds);
							}
						}
					}
		        }
		        // Monat/Woche nach links/rechts/zurück/vor
		        else if (newIntent.getAction().equals("de.meldaza.personalcalendar.NAV_LEFT_MIDDLE") ||
		        		     newIntent.getAction().equals("de.meldaza.personalcalendar.NAV_RIGHT_MIDDLE") ||
		        		     newIntent.getAction().equals("de.meldaza.personalcalendar.NAV_LEFT") ||
		        		     newIntent.getAction().equals("de.meldaza.personalcalendar.NAV_RIGHT") ||
		        		     newIntent.getAction().equals("de.meldaza.personalcalendar.NAV_TODAY")) {
					// Navigation taps carry the widget id; only that widget's shift changes and
					// only it is redrawn.
					int widgetId = newIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
					if (appWidgetManager != null) {
						{
							int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, getClass()));
							if (appWidgetIds != null && appWidgetIds.length > 0) {
								for (int currentWidgetId : appWidgetIds) { 
									if (currentWidgetId == widgetId) {
										SharedPreferences shiftPref = context.getSharedPreferences("de.meldaza.personalcalendar.AppWidgetProvider", 0);
										// A missing view name falls back to MonthView, the same
										// default updateWidget uses, so the step size matches what
										// is drawn.
										String selectedCalendarView = shiftPref.getString("calendarView_"+currentWidgetId, null);
										if (selectedCalendarView == null) {
											selectedCalendarView = "MonthView";
										}
										int shift = shiftPref.getInt("shift_"+widgetId, 0);
										int incVal = 1;
										// CombiView and any name ending in "DayView" step 7 on the
										// outer arrows and 1 on the middle arrows; other views
										// step 1. For example, in CombiView with shift 3, NAV_LEFT
										// gives -4, NAV_RIGHT_MIDDLE gives 4, and NAV_TODAY gives
										// 0.
										if (selectedCalendarView.equals("CombiView") || selectedCalendarView.endsWith("DayView")) {  incVal = 7; }
										// Monat-center left - Monat-center right - Monat-center today //
										if (newIntent.getAction().equals("de.meldaza.personalcalendar.NAV_LEFT")) { shift = shift-incVal; }
										else if (newIntent.getAction().equals("de.meldaza.personalcalendar.NAV_RIGHT")) { shift = shift+incVal; }
										else if (newIntent.getAction().equals("de.meldaza.personalcalendar.NAV_LEFT_MIDDLE")) { shift = shift-1; }
										else if (newIntent.getAction().equals("de.meldaza.personalcalendar.NAV_RIGHT_MIDDLE")) { shift = shift+1; }
										else if (newIntent.getAction().equals("de.meldaza.personalcalendar.NAV_TODAY")) { shift = 0; }
										// SharedPreferences-Editor holen
										SharedPreferences.Editor shiftPrefEditor = shiftPref.edit();
										// Shift speichern
										shiftPrefEditor.putInt("shift_"+widgetId, shift);
										// Speichern forcieren
										shiftPrefEditor.commit();
										// Views aktualisieren
										RemoteViews views = new RemoteViews(context.getPackageName(), ResourceIds.widgetOverview);
										// Pushes a view with the refresh indicator visible before
										// the slower re-render starts; updateWidget sets it to
										// GONE in its final push.
										views.setViewVisibility(ViewIds.refreshIndicator, View.VISIBLE);
										appWidgetManager.updateAppWidget(currentWidgetId, views);
										onUpdate(context, appWidgetManager, new int[]{currentWidgetId});
									}
								}
							}
						}
					}
		        }
	        }
        }
	}

	/**
	 * Weather data is fetched once before the loop rather than once per widget. Each id then gets
	 * its own launch PendingIntent, and every redraw deletes the cached bitmap first.
	 */
	@Override
	@SuppressLint("NewApi")
    protected final void updateWidgets(Context context, ComponentName widgetClass, AppWidgetManager appWidgetManager,
                                       int[] appWidgetIds, int defaultCols, int defaultRows, boolean isWidgetRelatedUpdate) {
		// aktuelle Wetter-Daten holen
		updateWeatherData(context);

	    for (int appWidgetId : appWidgetIds) {

	      Intent intent = new Intent(Intent.ACTION_MAIN);
	      intent.setComponent(widgetClass);
	      intent.addCategory(Intent.CATEGORY_LAUNCHER);
	      SharedPreferences widgetPrefs = context.getSharedPreferences("de.meldaza.personalcalendar.AppWidgetProvider", 0);
	      // The widget's chosen view is passed as an extra, so the launched activity can open on
	      // the same view; it is null when none was configured.
	      intent.putExtra("calendarView", widgetPrefs.getString("calendarView_"+appWidgetId, null));
	      // Using the widget id as request code keeps one distinct launch PendingIntent per
	      // widget; FLAG_UPDATE_CURRENT refreshes the calendarView extra inside it.
	      PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

	      Bundle options = null;
	      // The options bundle exists only on API 16 and up; with null options, updateWidget keeps
	      // the size already stored in preferences.
	      if ( Build.VERSION.SDK_INT >= 16 ) {
	          options = appWidgetManager.getAppWidgetOptions(appWidgetId);
	      }

	      updateWidget(context, appWidgetManager, appWidgetId, pendingIntent, true, options);
	    }
  }
	
	/**
	 * Static, so other code can redraw one widget directly. It stores the size from options, reads
	 * all per-widget settings, renders the chosen view to a PNG file, loads that file into the
	 * image view, wires the buttons, and pushes the RemoteViews once at the end.
	 */
	@SuppressLint("NewApi")
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                                    int appWidgetId, PendingIntent pendingIntent, boolean refreshCache, Bundle options) {
	    if ( options != null && Build.VERSION.SDK_INT >= 16 ) {
			int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
			int maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
			int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
			int maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
	    	SharedPreferences widgetPrefs = context.getSharedPreferences("de.meldaza.personalcalendar.AppWidgetProvider", 0);
	    	SharedPreferences.Editor widgetPrefsEditor = widgetPrefs.edit();
	    	// Landscape uses the maximum width and the minimum height, portrait the reverse; both
	    	// store the height minus 50. For example, portrait with widths 250–320 and heights
	    	// 180–260 stores width 250 and height 210.
	    	if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
		    	widgetPrefsEditor.putInt("width_"+appWidgetId, maxWidth);
	  	    	widgetPrefsEditor.putInt("height_"+appWidgetId, minHeight-50);
	    	}
	    	else {
		    	widgetPrefsEditor.putInt("width_"+appWidgetId, minWidth);
	  	    	widgetPrefsEditor.putInt("height_"+appWidgetId, maxHeight-50);
	    	}
			widgetPrefsEditor.commit();
	    }
	    
	    final SharedPreferences widgetPrefs = context.getSharedPreferences("de.meldaza.personalcalendar.AppWidgetProvider", 0);
	    String calendarViewClass = widgetPrefs.getString("calendarView_"+appWidgetId, null);
	    if (calendarViewClass == null) { calendarViewClass = "MonthView"; }
	    //
	    int design = widgetPrefs.getInt("design_"+appWidgetId, 0);
			boolean lightenTextColor = widgetPrefs.getBoolean("lightenTextColor_"+appWidgetId, true);
	    boolean singleLine = widgetPrefs.getBoolean("singleLine_"+appWidgetId, false);
			boolean showMonthInTitlebar = widgetPrefs.getBoolean("showMonthInTitlebar_"+appWidgetId, false);
			boolean hideBetweenEvents = widgetPrefs.getBoolean("hideBetweenEvents_"+appWidgetId, false);
	    boolean showWeeks = widgetPrefs.getBoolean("showWeeks_"+appWidgetId, false);
	    int numWeeks = widgetPrefs.getInt("numWeeks_"+appWidgetId, 4);
	    String beginningDay = widgetPrefs.getString("beginningDay_"+appWidgetId, "today");
	    boolean showMinicalendar = widgetPrefs.getBoolean("showMinicalendar_"+appWidgetId, true);
	    boolean hideWeekend = widgetPrefs.getBoolean("hideWeekend_"+appWidgetId, false);
	    boolean expandCells = widgetPrefs.getBoolean("expandCells_"+appWidgetId, true);
	    int fromTime = widgetPrefs.getInt("fromTime_"+appWidgetId, 0);
	    int toTime = widgetPrefs.getInt("toTime_"+appWidgetId, 24);
	    int viewRatio = widgetPrefs.getInt("viewRatio_"+appWidgetId, 57);
	    int fontsize = widgetPrefs.getInt("fontsize_"+appWidgetId, 11);
			int shift = widgetPrefs.getInt("shift_"+appWidgetId, 0);
	    int width = widgetPrefs.getInt("width_"+appWidgetId, 0);
	    int height = widgetPrefs.getInt("height_"+appWidgetId, 0);
	    // Used as the background and as input for the contrasting text color when no color has
	    // been configured.
	    final int bgColor = widgetPrefs.getInt("color_"+appWidgetId, Color.parseColor("#ff04b5ff"));

	    try {

	      RemoteViews views = new RemoteViews(context.getPackageName(), ResourceIds.widgetOverview);
									
				// Hintergrundfarbe setzen //
				views.setInt(ViewIds.widgetBackground, "setBackgroundColor", bgColor);

				// vordergrundfarbe Texte im DatumWidget setzen
				int textColor = ColorProfile.contrastTextColor(bgColor);
				views.setTextColor(ViewIds.dateText, textColor);
				views.setTextColor(ViewIds.dayOfWeekText, textColor);

				// Datum setzen
				Calendar calendar = Calendar.getInstance();
				String date = String.valueOf(calendar.get(Calendar.DATE));
				views.setTextViewText(ViewIds.dateText, date);

				// "EE" gives the abbreviated weekday name in the default locale; a LOCALE_CHANGED
				// broadcast redraws it.
				SimpleDateFormat df = new SimpleDateFormat("EE");
				String dayOfWeek = df.format(calendar.getTime());
				views.setTextViewText(ViewIds.dayOfWeekText, dayOfWeek);
		      
		      // Wetter-Icons updaten
		      updateWeatherIcons2(context, views, textColor);
		      
					// On-clickListener Effekt für views des Widgets //

					views.setOnClickPendingIntent(ViewIds.widgetBackground, pendingIntent);
					views.setOnClickPendingIntent(ViewIds.calendarImage, pendingIntent);

					// Every navigation PendingIntent uses the widget id as request code; the
					// different actions keep them apart, so each button on each widget gets its
					// own intent.
					Intent lmIntent = new Intent("de.meldaza.personalcalendar.NAV_LEFT_MIDDLE");
					lmIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
					PendingIntent lmPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, lmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
					views.setOnClickPendingIntent(ViewIds.navLeftMiddle, lmPendingIntent);

					Intent rmIntent = new Intent("de.meldaza.personalcalendar.NAV_RIGHT_MIDDLE");
					rmIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
					PendingIntent rmPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, rmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					views.setOnClickPendingIntent(ViewIds.navRightMiddle, rmPendingIntent);

					Intent leftIntent = new Intent("de.meldaza.personalcalendar.NAV_LEFT");
					leftIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
					PendingIntent leftPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, leftIntent, PendingIntent.FLAG_CANCEL_CURRENT);
					views.setOnClickPendingIntent(ViewIds.navLeft, leftPendingIntent);

					Intent rightIntent = new Intent("de.meldaza.personalcalendar.NAV_RIGHT");
					rightIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
					PendingIntent rightPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, rightIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					views.setOnClickPendingIntent(ViewIds.navRight, rightPendingIntent);

					Intent todayIntent = new Intent("de.meldaza.personalcalendar.NAV_TODAY");
					todayIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
					PendingIntent todayPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, todayIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					views.setOnClickPendingIntent(ViewIds.navToday, todayPendingIntent);

					Intent settingsIntent = new Intent("de.meldaza.personalcalendar.NAV_SETTINGS");
					settingsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
					PendingIntent settingsPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					views.setOnClickPendingIntent(ViewIds.navSettings, settingsPendingIntent);

					// The Today button appears only while the view is shifted away from the
					// current period.
					if (shift == 0) {
							views.setViewVisibility(ViewIds.navToday, View.GONE);
					}
					else {
							views.setViewVisibility(ViewIds.navToday, View.VISIBLE);
					}
					// The middle arrows are shown exactly for the views that step 7 on the outer
					// arrows in onReceive, so a 1-step move is offered only there.
					if (!(calendarViewClass.equals("CombiView") || calendarViewClass.endsWith("DayView"))) {
		    	views.setViewVisibility(ViewIds.navLeftMiddle, View.GONE);
		    	views.setViewVisibility(ViewIds.navRightMiddle, View.GONE);
	    }
	    else {
	    	views.setViewVisibility(ViewIds.navLeftMiddle, View.VISIBLE);
	    	views.setViewVisibility(ViewIds.navRightMiddle, View.VISIBLE);
	    }
	    
	      // Bitmap herstellen
	      FileOutputStream fos;
	      try {
			      // One file per view type and widget, so switching views writes a new file and
			      // leaves the other file in place.
			      String bmFilename = "bm_"+calendarViewClass+"_"+appWidgetId+".png";
			      // altes Bitmap löschen, wenn gefordert
						if (refreshCache) {
						      context.deleteFile("bm_"+calendarViewClass+"_"+appWidgetId+".png");
						}
						final ColorProfile colorProfile = new ColorProfile(context);
			      Point size;
			      // With no stored size, computeWidgetSize estimates the size from a 4x4 grid.
			      if (width == 0 || height == 0) {
				      appWidgetManager.getAppWidgetInfo(appWidgetId);
				      size = computeWidgetSize(context, 4, 4, width, height);
			      }
			      else {
				      // The stored dp values are converted to pixels with the display density and
				      // then multiplied by (125-scaling)/100. The default 25 keeps the size
				      // unchanged and 0 enlarges it by a quarter. For example, 250 dp at density 2
				      // is 500 px; with scaling 45 it becomes 500*80/100 = 400.
				      float scale = context.getResources().getDisplayMetrics().density;
				      width = (int) (widgetPrefs.getInt("width_"+appWidgetId, width)*scale);
				      height = (int) (widgetPrefs.getInt("height_"+appWidgetId, height)*scale);
				      int scaling = widgetPrefs.getInt("scaling_"+appWidgetId, 25);
				      width = width*(125-scaling)/100;
				      height = height*(125-scaling)/100;
				      size = new Point(width, height);
			      }
			      File file = context.getFileStreamPath(bmFilename);
			      Bitmap bitmap = null;
			      fos = context.openFileOutput(bmFilename, Context.MODE_PRIVATE);
					    // Unknown view names fall back to the month rendering, the same call as
					    // for MonthView.
					    if (calendarViewClass.equals("MonthView")) {
					    	bitmap = renderMonthBitmap(context, showWeeks, numWeeks, showMonthInTitlebar, beginningDay, size.x, size.y, false, shift, fontsize, design, lightenTextColor, false);
					    }
					    else if (calendarViewClass.equals("CombiView")) {
					    	bitmap = renderMonthCombiBitmap(context, showWeeks, numWeeks, showMonthInTitlebar, beginningDay, size.x, size.y, false, viewRatio, shift, fontsize, design, lightenTextColor, fromTime, toTime);
					    }
							else if (calendarViewClass.equals("WeekCellsView")) {
								bitmap = renderWeekGridBitmap(context, showMinicalendar, beginningDay, size.x, size.y, false, shift, fontsize, design, lightenTextColor, singleLine, bgColor, true, false);
							}
							else if (calendarViewClass.equals("WeekView")) {
								bitmap = renderWeekBitmap(context, hideWeekend, beginningDay, size.x, size.y, false, fontsize, fromTime, toTime, design, shift);
							}
							else if (calendarViewClass.equals("DayView")) {
								bitmap = renderDayBitmap(context, beginningDay, size.x, size.y, false, shift, fontsize, fromTime, toTime, design, lightenTextColor, true);
							}
							else {
								bitmap = renderMonthBitmap(context, showWeeks, numWeeks, showMonthInTitlebar, beginningDay, size.x, size.y, false, shift, fontsize, design, lightenTextColor, false);
							}
			        // PNG is lossless, so the quality value 50 has no effect on the image.
			        bitmap.compress(Bitmap.CompressFormat.PNG, 50 , fos);
			        fos.close();
			      //
			      file = context.getFileStreamPath(bmFilename);
			      Bitmap bm = Bitmap.createBitmap(5, 5, Bitmap.Config.RGB_565);
					  views.setImageViewBitmap(ViewIds.calendarImage, bm);
			      // The image comes from the file just written, read back through its path.
			      bm = BitmapFactory.decodeFile(Uri.parse(file.toString()).getPath());
					  views.setImageViewBitmap(ViewIds.calendarImage, bm);

	      } catch (FileNotFoundException e) {
		      e.printStackTrace();
	      } catch (IOException e) {
		      e.printStackTrace();
	      }
		      
					// Button Refresh ausblenden
	      views.setViewVisibility(ViewIds.refreshIndicator, View.GONE);
	      
	      appWidgetManager.updateAppWidget(appWidgetId, views);
	      
	    } catch (Exception e) {
	    	Log.d(TAG, "PCW Error " + e);
	    }
  }
	
	/**
	 * Fills three forecast slots from the inherited weatherForecast when the default_showWeather
	 * preference is on, and hides them when it is off. With the preference on but fewer than three
	 * items, visibility is not touched and the layout keeps its previous state.
	 */
	public static void updateWeatherIcons2(Context context, RemoteViews views, int textColor) {
			Log.d(TAG, "updateWeatherIcons(): mWeatherForecast="+weatherForecast);
			
      SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    	boolean showWeather = defaultPrefs.getBoolean("default_showWeather", false);     
	     
    	// Forecast-Icons vorbereiten //
    	if (showWeather) {		   
          int iconID = 0;

					List<ForecastItem> list = null;

		     if ( weatherForecast != null ){
		      	list = weatherForecast.getItems();
		     }
		     else { list = null; }
				
	     // Needs more than two items and uses only the first three.
	     if ( list != null && list.size() > 2 ){
		 		    // Wetter-Icons zeigen //
		        views.setViewVisibility(ViewIds.weatherIcon1, View.VISIBLE);
				 				views.setViewVisibility(ViewIds.weatherIcon2, View.VISIBLE);
				 				views.setViewVisibility(ViewIds.weatherIcon3, View.VISIBLE);

				    views.setViewVisibility(ViewIds.weatherTemp1, View.VISIBLE);
				 			  views.setViewVisibility(ViewIds.weatherTemp2, View.VISIBLE);
				 	 		  views.setViewVisibility(ViewIds.weatherTemp3, View.VISIBLE);

							// Only slots 2 and 3 have a time label; the first slot shows the
							// current weather without a time.
							views.setViewVisibility(ViewIds.weatherTime2, View.VISIBLE);
							views.setViewVisibility(ViewIds.weatherTime3, View.VISIBLE);

						  // init Paint filter
						  Paint myPaint = new Paint();
							float src[]=new float[] {1.8f,0.0f,0.0f,0.0f,-180.0f,0.0f,1.8f,0.0f,0.0f,-180.0f,0.0f,0.0f,1.8f,0.0f,-180.0f,0.0f,0.0f,0.0f,1.0f,0.0f};
							ColorMatrixColorFilter cmcf = new ColorMatrixColorFilter(src);
			     		myPaint.setColorFilter(cmcf);

							// i=0
				  		iconID = ((list.get(0)).details).weather.getId();
				  		
				  		// statt 500 (Regen) den Code 5002 verwenden, wenn Luftfeuchtigkeit > 70%
				  		if ((iconID == 500)&&(((list.get(0)).details).humidity.getValue() > 70)) { iconID = 5002; }

							String wtrIcon = ((list.get(0)).details).weather.getIcon();
							if (wtrIcon != null) {
								if (wtrIcon.endsWith("n")) {
									// Night icons, those whose icon string ends in "n", use the
									// weather code times ten when WeatherDetails maps that code to
									// a nonzero resource. For example, 500 with humidity 80
									// becomes 5002, and at night 50020 if that code is mapped.
									if (WeatherDetails.getWeatherIcon(iconID*10) != 0) {
										iconID = iconID*10;
									}
								}
							}
							
			     		Bitmap myBitmapNoFilter = BitmapFactory.decodeResource(context.getResources(), WeatherDetails.getWeatherIcon(iconID));
			     		// Crops one pixel from the right and bottom edges and makes a mutable
			     		// ARGB_8888 copy, which Canvas requires.
			     		Bitmap myBitmap = Bitmap.createBitmap(myBitmapNoFilter, 0, 0, myBitmapNoFilter.getWidth()-1, myBitmapNoFilter.getHeight()-1).copy(Bitmap.Config.ARGB_8888, true);    		
			     		
							views.setImageViewBitmap(ViewIds.weatherIcon1, myBitmap);							
							Canvas myCanvas = new Canvas(myBitmap);
							myCanvas.drawBitmap(myBitmap, 0, 0, myPaint);			

							// The temperature is rounded to whole degrees by "%.0f", using the
							// default locale.
							views.setTextViewText(ViewIds.weatherTemp1, String.format("%.0f°", ((list.get(0)).temperatureInfo.temperature) ) );
							views.setTextColor(ViewIds.weatherTemp1, textColor);

							// i=1
						  iconID = ((list.get(1)).details).weather.getId();
				  		
				  		// statt 500 (Regen) den Code 5002 verwenden, wenn Luftfeuchtigkeit > 70%
				  		if ((iconID == 500)&&(((list.get(1)).details).humidity.getValue() > 70)) { iconID = 5002; }

							wtrIcon = ((list.get(1)).details).weather.getIcon();
							if (wtrIcon != null) {
								if (wtrIcon.endsWith("n")) {
									if (WeatherDetails.getWeatherIcon(iconID*10) != 0) {
										iconID = iconID*10;
									}
								}
							}			   																	
							//TODO: check if icon exists, else use dft.

			     		myBitmapNoFilter = BitmapFactory.decodeResource(context.getResources(), WeatherDetails.getWeatherIcon(iconID));
			     		myBitmap = Bitmap.createBitmap(myBitmapNoFilter, 0, 0, myBitmapNoFilter.getWidth()-1, myBitmapNoFilter.getHeight()-1).copy(Bitmap.Config.ARGB_8888, true);
			     		views.setImageViewBitmap(ViewIds.weatherIcon2, myBitmap);
							myCanvas = new Canvas(myBitmap);
							myCanvas.drawBitmap(myBitmap, 0, 0, myPaint);		
							views.setTextViewText(ViewIds.weatherTemp2, String.format("%.0f°", ((list.get(1)).temperatureInfo.temperature) ) );
							views.setTextColor(ViewIds.weatherTemp2, textColor);		                        	                             		                  

							// Zeit einsetzen
							Date timeToCalculate = new Date();
		  				// The forecast timestamp is in seconds and Date expects milliseconds,
		  				// hence the factor 1000L.
		  				timeToCalculate.setTime(((list.get(1)).timestamp)*1000L);

							// The 24-hour "HH:mm" format is reused for the third slot's time.
							SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
							views.setTextViewText(ViewIds.weatherTime2, sdf.format(timeToCalculate));	
							views.setTextColor(ViewIds.weatherTime2, textColor);

							// letzte info

							// i=2
						  iconID = ((list.get(2)).details).weather.getId();
				  		
				  		// statt 500 (Regen) den Code 5002 verwenden, wenn Luftfeuchtigkeit > 70%
				  		if ((iconID == 500)&&(((list.get(2)).details).humidity.getValue() > 70)) { iconID = 5002; }

							wtrIcon = ((list.get(2)).details).weather.getIcon();
							if (wtrIcon != null) {
								if (wtrIcon.endsWith("n")) {
									if (WeatherDetails.getWeatherIcon(iconID*10) != 0) {
										iconID = iconID*10;
									}
								}
							}			   																	
							//TODO: check if icon exists, else use dft.

			     		myBitmapNoFilter = BitmapFactory.decodeResource(context.getResources(), WeatherDetails.getWeatherIcon(iconID));
			     		myBitmap = Bitmap.createBitmap(myBitmapNoFilter, 0, 0, myBitmapNoFilter.getWidth()-1, myBitmapNoFilter.getHeight()-1).copy(Bitmap.Config.ARGB_8888, true);
			     		views.setImageViewBitmap(ViewIds.weatherIcon3, myBitmap);
							myCanvas = new Canvas(myBitmap);
							myCanvas.drawBitmap(myBitmap, 0, 0, myPaint);		
							views.setTextViewText(ViewIds.weatherTemp3, String.format("%.0f°", ((list.get(2)).temperatureInfo.temperature) ) );
							views.setTextColor(ViewIds.weatherTemp3, textColor);		                        	                             		                  

							// Zeit einsetzen
		  				timeToCalculate.setTime(((list.get(2)).timestamp)*1000L);

							views.setTextViewText(ViewIds.weatherTime3, sdf.format(timeToCalculate));
							views.setTextColor(ViewIds.weatherTime3, textColor);
      	}
    	}
    	else {
        views.setViewVisibility(ViewIds.weatherIcon1, View.GONE);
		 				views.setViewVisibility(ViewIds.weatherIcon2, View.GONE);
		 				views.setViewVisibility(ViewIds.weatherIcon3, View.GONE);

		    views.setViewVisibility(ViewIds.weatherTemp1, View.GONE);
		 			  views.setViewVisibility(ViewIds.weatherTemp2, View.GONE);
		 	 		  views.setViewVisibility(ViewIds.weatherTemp3, View.GONE);

					views.setViewVisibility(ViewIds.weatherTime2, View.GONE);
					views.setViewVisibility(ViewIds.weatherTime3, View.GONE);
      }
  }

    /**
     * Called when the widget is resized. It rebuilds the same launch intent as updateWidgets and
     * redraws only this widget with the new options. Because refreshCache is false, the old bitmap
     * is not deleted, and the rendered PNG overwrites it.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {

        ComponentName widgetMainClass = null;
        if (context.getPackageName().equalsIgnoreCase("de.meldaza.personalcalendar")) {
          widgetMainClass = new ComponentName(context.getPackageName(), context.getPackageName()+".PersonalCalendar");
        }
        else {
          widgetMainClass = new ComponentName(context.getPackageName(), context.getPackageName()+".PersonalCalendarFree");
        }

        SharedPreferences widgetPrefs = context.getSharedPreferences("de.meldaza.personalcalendar.AppWidgetProvider", 0);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(widgetMainClass);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.putExtra("calendarView", widgetPrefs.getString("calendarView_"+appWidgetId, null));
        PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        updateWidget(context, appWidgetManager, appWidgetId, pendingIntent, false, newOptions);
    }

}
