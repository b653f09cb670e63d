/*
 * Reacts to spinner picks in the rule editor. A frequency change revalidates the input and updates
 * the frequency fields. A pick in the first day name spinner sets the visibility of the position
 * row and the hint button.
 */
package de.meldaza.personalcalendar;

import android.view.View;
import android.widget.AdapterView;

final class RuleItemSelectedListener implements AdapterView.OnItemSelectedListener {
    private RuleEditActivity activity;

    RuleItemSelectedListener(RuleEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        if (parent == this.activity.frequencySpinner) {
            this.activity.validateInput();
            this.activity.updateFieldsForFrequency();
        }

        if (parent == this.activity.dayNameSpinners[0]) {
            // Ids 0 and 1 hide the row (GONE) and the hint (INVISIBLE). For larger ids the hint
            // shows only while the row is hidden, so id 3 with a visible row keeps the hint
            // invisible.
            if (id <= 1L) {
                this.activity.positionRow.setVisibility(8);
                this.activity.hintButton.setVisibility(4);
            } else if (this.activity.positionRow.getVisibility() == 0) {
                this.activity.hintButton.setVisibility(4);
            } else {
                this.activity.hintButton.setVisibility(0);
            }
        }
    }

    @Override
    public final void onNothingSelected(AdapterView parent) {
    }
}
