/*
 * Leaves the repeat rule editor with result code 0, RESULT_CANCELED, and no intent, then finishes
 * the screen.
 */
package de.meldaza.personalcalendar;

import android.view.View;

final class RuleCancelClickListener implements View.OnClickListener {

    private RuleEditActivity activity;

    RuleCancelClickListener(RuleEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View p1) {
        activity.setResult(0);
        activity.finish();
    }
}
