/*
 * Shows today's date and weather icons on each date widget. Weather data is refreshed first, then
 * a fresh view is built, filled with the formatted current date and icons, and pushed to the
 * widget manager; the date formatting is shared with the refresh receiver.
 */
package de.meldaza.personalcalendar.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import unnamed.ResourceIds;
import unnamed.ViewIds;

/**
 * A widget provider showing the current date.
 */
public class DateWidget extends AppWidgetProvider {
    /**
     * Called by the system with the widget ids that need an update.
     */
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Weather data is refreshed once, before any view is built, so the icons below can use it.
        PersonalCalendarWidget.updateWeatherData(context);
        for (int appWidgetId : appWidgetIds) {
            ComponentName thisAppWidget = new ComponentName(context, DateWidget.class);
            SimpleDateFormat formatter;
            if (DateFormat.is24HourFormat(context)) formatter = new SimpleDateFormat("HH:mm");
            else formatter = new SimpleDateFormat("hh:mm");
            // Looks up every installed instance of this widget provider.
            int[] widgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
            for (int widgetId : widgetIds) {
                // A new view is built on each pass so every push carries the current date text and
                // icons.
                RemoteViews appWidget = new RemoteViews(context.getPackageName(), ResourceIds.dateWidgetLayout);
                String dateString = getCurrentDate();
                appWidget.setTextViewText(ViewIds.dateText, dateString);
                // The -1 argument is passed on to the icon update for the date widget layout.
                WidgetOverview.updateWeatherIcons2(context, appWidget, -1);
                // The view is sent to the id from the outer loop.
                appWidgetManager.updateAppWidget(appWidgetId, appWidget);
            }
        } // for
    } // onUpdate

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    } // onEnabled

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    } // onDisabled

    /**
     * Returns today's weekday, day and month as text in the default locale.
     */
    public static String getCurrentDate() {
        SimpleDateFormat dateFormatter;
        int currentapiVersion = Build.VERSION.SDK_INT;
        // From Android 4.3 the skeleton of full weekday, day and full month is turned into the
        // locale's best pattern, so order and punctuation follow the locale.
        if (currentapiVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Older versions use a fixed pattern: weekday name, comma, day number with a dot, then
            // month name.
            dateFormatter = new SimpleDateFormat(DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEEdMMMM"));
        } else
            dateFormatter = new SimpleDateFormat("EEEE, d. MMMM");
        // Formats the current moment each call, so the result changes as the day changes.
        Date d = new Date();
        return (dateFormatter.format(d));
    } // getCurrentDate
}
