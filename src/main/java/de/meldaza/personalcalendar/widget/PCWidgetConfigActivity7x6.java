/*
 * Configuration screen for a calendar widget of six rows and seven columns. onCreate stores that
 * size in the inherited numRows and numColumns before the base setup runs. onViewSelected wraps a
 * launcher intent that carries the chosen view name in a PendingIntent, then passes it with 6 and
 * 7 to PersonalCalendarWidget.updateWidgetViews.
 */
package de.meldaza.personalcalendar.widget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

public class PCWidgetConfigActivity7x6 extends PCWidgetConfigActivity {

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		numRows = 6;
		numColumns = 7;
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	@SuppressLint("NewApi")
	protected final void onViewSelected(String calendarView) {

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

		Intent intent = new Intent(Intent.ACTION_MAIN);
		if (getPackageName().equalsIgnoreCase("de.meldaza.personalcalendar")) {
			intent.setComponent(new ComponentName(getPackageName(), getPackageName() + ".PersonalCalendar"));
		} else {
			intent.setComponent(new ComponentName(getPackageName(), getPackageName() + ".PersonalCalendarFree"));
		}
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.putExtra("calendarView", calendarView);
		
		// FLAG_ACTIVITY_SINGLE_TOP reuses the launcher activity when it is already on top of its
		// task, instead of starting another copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// The widget id as request code keeps one PendingIntent per widget, and
		// FLAG_UPDATE_CURRENT refreshes its extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Bundle options = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// the following is not available on earlier platforms.
			options = appWidgetManager.getAppWidgetOptions(appWidgetId);
		}

		PersonalCalendarWidget.updateWidgetViews(this, appWidgetManager, appWidgetId, pendingIntent, 6, 7, true, 0, 0, options);
	}

}
