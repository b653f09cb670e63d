/*
 * Click handler for the rule editor that does nothing when clicked.
 */
package de.meldaza.personalcalendar;

import android.view.View;

final class RuleEditNoOpClickListener implements View.OnClickListener {
    RuleEditNoOpClickListener(RuleEditActivity activity) {
    }

    @Override
    public final void onClick(View view) {
    }
}
