/*
 * After any spinner selection, recomputes which configuration controls are shown and then rebuilds
 * the preview; the chosen position is not read, and clearing the selection does nothing.
 */
package de.meldaza.personalcalendar.widget;

import android.view.View;
import android.widget.AdapterView;

final class ConfigSpinnerRefreshListener implements AdapterView.OnItemSelectedListener {
    private PCWidgetConfigActivity activity;

    ConfigSpinnerRefreshListener(PCWidgetConfigActivity activity) {
        this.activity = activity;
    }

    public final void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        activity.updateViewVisibility();
        activity.updatePreview();
    }

    public final void onNothingSelected(AdapterView<?> arg0) {
    }
}
