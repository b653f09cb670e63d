/*
 * Selects the vertical fling option by checking the vertical button and unchecking the horizontal
 * one, so the pair stays exclusive. HorizontalRadioClickListener does the mirror image.
 */
package de.meldaza.personalcalendar;

import android.view.View;
import android.widget.RadioButton;

final class VerticalRadioClickListener implements View.OnClickListener {
    private RadioButton verticalButton;
    private RadioButton horizontalButton;

    VerticalRadioClickListener(PersonalCalendarMain main, RadioButton verticalButton, RadioButton horizontalButton) {
        this.verticalButton = verticalButton;
        this.horizontalButton = horizontalButton;
    }

    @Override
    public final void onClick(View view) {
        this.verticalButton.setChecked(true);
        this.horizontalButton.setChecked(false);
    }
}
