/*
 * Widget provider for the two-row, four-column layout. Each update hands all given widget ids, the
 * size 2 and 4, and a launcher ComponentName to the inherited updateWidgets.
 */
package de.meldaza.personalcalendar.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

public class PersonalCalendarWidget4x2 extends PersonalCalendarWidget {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Package de.meldaza.personalcalendar opens PersonalCalendar, and any other package opens
		// PersonalCalendarFree.
		if (context.getPackageName().equalsIgnoreCase("de.meldaza.personalcalendar")) {
			updateWidgets(context, new ComponentName(context.getPackageName(), context.getPackageName() + ".PersonalCalendar"), appWidgetManager, appWidgetIds, 2, 4, true);
		} else {
			updateWidgets(context, new ComponentName(context.getPackageName(), context.getPackageName() + ".PersonalCalendarFree"), appWidgetManager, appWidgetIds, 2, 4, true);
		}
	}

}
