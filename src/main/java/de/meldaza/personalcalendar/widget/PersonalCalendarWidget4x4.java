/*
 * Widget provider for the four-by-four layout. Each update passes all given ids, the size 4 and 4,
 * and a ComponentName for PersonalCalendar to the inherited updateWidgets, whatever the package
 * name.
 */
package de.meldaza.personalcalendar.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

public class PersonalCalendarWidget4x4 extends PersonalCalendarWidget {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
			updateWidgets(context,
					new ComponentName(context.getPackageName(), context.getPackageName() + ".PersonalCalendar"),
					appWidgetManager, appWidgetIds, 4, 4, true);
	}

}
