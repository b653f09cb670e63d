/*
 * Supplies the factory that fills the agenda widget's collection views when the system binds this
 * service.
 */
package de.meldaza.personalcalendar.widget;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Background RemoteView Widget Service
 */
@SuppressLint("NewApi")
public class AgendaWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        // A new factory is built for each request from the application context and the request's
        // intent.
        return (new AgendaWidgetFactory(this.getApplicationContext(), intent));
    }

}
