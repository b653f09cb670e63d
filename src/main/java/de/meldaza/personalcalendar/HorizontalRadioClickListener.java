/*
 * Selects the horizontal fling option by checking the horizontal button and unchecking the
 * vertical one, so the pair stays exclusive. VerticalRadioClickListener does the mirror image.
 */
package de.meldaza.personalcalendar;

import android.view.View;
import android.widget.RadioButton;

final class HorizontalRadioClickListener implements View.OnClickListener {
    private RadioButton verticalButton;
    private RadioButton horizontalButton;

    HorizontalRadioClickListener(PersonalCalendarMain main, RadioButton verticalButton, RadioButton horizontalButton) {
        this.verticalButton = verticalButton;
        this.horizontalButton = horizontalButton;
    }

    @Override
    public final void onClick(View view) {
        this.verticalButton.setChecked(false);
        this.horizontalButton.setChecked(true);
    }
}
