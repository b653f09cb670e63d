package de.meldaza.personalcalendar;

import android.view.View;

import unnamed.ViewIds;

/** The report's month buttons: the next button pages one month on, the previous one back. */
final class ReportButtonClickListener implements View.OnClickListener {
    private ReportActivity activity;

    ReportButtonClickListener(ReportActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        if (view.getId() == ViewIds.next_month_button) {
            ReportActivity.showNextMonth(this.activity);
        } else {
            ReportActivity.showPreviousMonth(this.activity);
        }
    }
}
