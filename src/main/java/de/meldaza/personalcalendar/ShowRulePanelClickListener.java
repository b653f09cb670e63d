/*
 * Shows the rule editor's position row (View.VISIBLE, 0) and makes its hint button invisible
 * (View.INVISIBLE, 4) while the button keeps its space. HideRulePanelClickListener reverses this.
 */
package de.meldaza.personalcalendar;

import android.view.View;

final class ShowRulePanelClickListener implements View.OnClickListener {
    private RuleEditActivity activity;

    ShowRulePanelClickListener(RuleEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.positionRow.setVisibility(0);
        this.activity.hintButton.setVisibility(4);
    }
}
