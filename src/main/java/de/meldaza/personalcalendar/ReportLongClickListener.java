/*
 * Long clicks on the report view do nothing and return false, so they are not consumed.
 */
package de.meldaza.personalcalendar;

import android.view.View;

final class ReportLongClickListener implements View.OnLongClickListener {
    ReportLongClickListener(ReportActivity activity) {
    }

    @Override
    public final boolean onLongClick(View view) {
        return false;
    }
}
