/*
 * Reruns the rule editor's validateInput on each click, the same check a frequency change triggers
 * in RuleItemSelectedListener.
 */
package de.meldaza.personalcalendar;

import android.view.View;

final class RuleRefreshClickListener implements View.OnClickListener {
    private RuleEditActivity activity;

    RuleRefreshClickListener(RuleEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.validateInput();
    }
}
