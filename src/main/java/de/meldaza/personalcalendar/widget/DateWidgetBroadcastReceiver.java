/*
 * Refreshes every date widget when its broadcast arrives, holding a wake lock so the device stays
 * awake during the work. It updates weather data, builds one view with today's date and weather
 * icons, and sends it to all instances of the date widget provider at once.
 */
package de.meldaza.personalcalendar.widget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;

import unnamed.ResourceIds;
import unnamed.ViewIds;

/**
 *  BroadcastReceiver for the appWidget-REFRESH implementation
 */
public class DateWidgetBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen may be off.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DateWidgetBroadcastReceiver");
        // Acquired before any work so the update cannot be cut off by the device sleeping.
        wakeLock.acquire();

        // Weather data is refreshed before the icons are set from it.
        PersonalCalendarWidget.updateWeatherData(context);
        RemoteViews appWidget = new RemoteViews(context.getPackageName(), ResourceIds.dateWidgetLayout);
        SimpleDateFormat formatter;
        if (DateFormat.is24HourFormat(context)) formatter = new SimpleDateFormat("HH:mm");
        else formatter = new SimpleDateFormat("hh:mm");
        // Uses the same date text as the widget provider, so both paths show identical output.
        String dateString = DateWidget.getCurrentDate();
        appWidget.setTextViewText(ViewIds.dateText, dateString);
        WidgetOverview.updateWeatherIcons2(context, appWidget, -1);

        // Targets the provider by component name instead of by widget ids.
        ComponentName thisAppWidget = new ComponentName(context, DateWidget.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Updating by component name applies this one view to every instance of the date widget.
        appWidgetManager.updateAppWidget(thisAppWidget, appWidget);

        // Released once the update has been sent; the lock is only held for this one broadcast.
        wakeLock.release();
    } // onReceive

}
