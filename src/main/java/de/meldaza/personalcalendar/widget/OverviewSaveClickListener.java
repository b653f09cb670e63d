/*
 * Saves the overview widget configuration on click. It stores the preferences, shows a
 * confirmation toast, redraws the widget with the chosen calendarView and returns RESULT_OK
 * carrying the widget id. It broadcasts a configuration change only when reconfiguring, then
 * finishes the activity.
 */
package de.meldaza.personalcalendar.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import unnamed.StringIds;

final class OverviewSaveClickListener implements View.OnClickListener {
    private PCWidgetOverviewConfigActivity activity;

    OverviewSaveClickListener(PCWidgetOverviewConfigActivity activity) {
        this.activity = activity;
    }

    public final void onClick(View view) {
        activity.savePreferences();
        Toast.makeText(activity, activity.getResources().getString(StringIds.configurationSaved),
                Toast.LENGTH_LONG).show();
        activity.updateWidgetWithView(activity.calendarView);

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, activity.widgetId);
        // The host needs RESULT_OK with the widget id to keep a newly added widget; no
        // supported-view check comes before saving on this screen.
        activity.setResult(Activity.RESULT_OK, resultValue);

        if (activity.isReconfig) {
            Intent mintent = new Intent("de.meldaza.personalcalendar.CONFIGURATION_CHANGED");
            Context context = activity.getApplicationContext();
            if (null != context) {
                context.sendBroadcast(mintent);
            }
        }
        activity.finish();
    }
}
