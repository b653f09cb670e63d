/*
 * Hides the rule editor's position row (View.GONE, 8) and shows its hint button (View.VISIBLE, 0).
 * ShowRulePanelClickListener does the reverse.
 */
package de.meldaza.personalcalendar;

import android.view.View;

final class HideRulePanelClickListener implements View.OnClickListener {
    private RuleEditActivity activity;

    HideRulePanelClickListener(RuleEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.positionRow.setVisibility(8);
        this.activity.hintButton.setVisibility(0);
    }
}
