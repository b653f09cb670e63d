/*
 * On any spinner selection, rebuilds the configuration preview without touching control
 * visibility; the chosen position is not used, and an empty selection is ignored.
 */
package de.meldaza.personalcalendar.widget;

import android.view.View;
import android.widget.AdapterView;

final class ConfigSpinnerUpdateListener implements AdapterView.OnItemSelectedListener {
    private PCWidgetConfigActivity activity;

    ConfigSpinnerUpdateListener(PCWidgetConfigActivity activity) {
        this.activity = activity;
    }

    public final void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        activity.updatePreview();
    }

    public final void onNothingSelected(AdapterView<?> arg0) {
    }
}
