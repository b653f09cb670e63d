/*
 * Handles the save button of the widget configuration screen. When the chosen view is supported,
 * it stores the preferences, confirms with a toast, applies the view, returns RESULT_OK with the
 * widget id, broadcasts a configuration change if the widget is being reconfigured, and closes the
 * activity.
 */
package de.meldaza.personalcalendar.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import unnamed.StringIds;

final class ConfigSaveClickListener implements View.OnClickListener {
    private PCWidgetConfigActivity activity;

    ConfigSaveClickListener(PCWidgetConfigActivity activity) {
        this.activity = activity;
    }

    public final void onClick(View view) {
        // a view this widget size can't show is not saved: the hint says so and the screen stays
        if (!PCWidgetConfigActivity.isViewSupported(activity, activity.calendarView)) {
            return;
        }
        PCWidgetConfigActivity.savePreferences(activity);
        Toast.makeText(activity,
                activity.getResources().getString(StringIds.configurationSaved),
                Toast.LENGTH_LONG).show();
        activity.onViewSelected(activity.calendarView);
        Intent resultValue = new Intent();
        resultValue.putExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                activity.appWidgetId);
        // The host keeps a newly placed widget only when the configuration activity finishes with
        // RESULT_OK and the widget id.
        activity.setResult(Activity.RESULT_OK, resultValue);
        if (activity.reconfig) {
            // The broadcast follows only a reconfiguration; a first-time setup relies on the
            // result alone.
            Intent intent = new Intent(
                    "de.meldaza.personalcalendar.CONFIGURATION_CHANGED");
            Context context = activity.getApplicationContext();
            if (null != context) {
                context.sendBroadcast(intent);
            }
        }
        activity.finish();

    }
}
