/*
 * Opens the rule editor's managed dialog with id 1 through Activity.showDialog, which builds it
 * via onCreateDialog the first time.
 */
package de.meldaza.personalcalendar;

import android.view.View;

final class ShowRuleDialogClickListener implements View.OnClickListener {
    private RuleEditActivity activity;

    ShowRuleDialogClickListener(RuleEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.showDialog(1);
    }
}
