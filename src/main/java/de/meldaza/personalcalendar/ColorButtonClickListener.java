package de.meldaza.personalcalendar;

import android.view.View;
import android.widget.Button;

/**
 * Color picker trigger for the color button.
 */
final class ColorButtonClickListener implements View.OnClickListener {

    /** Reference for parent access. */
    private CalendarColorDialogListener parent;

    /** Button used for the color. */
    private Button button;

    /**
     * Constructor.
     *
     * @param parentClick The listener. Just used for reference access.
     * @param choosenColor Button used for the currently selected color.
     */
    ColorButtonClickListener(CalendarColorDialogListener parentClick, Button choosenColor) {
        parent = parentClick;
        button = choosenColor;
    }

    @Override
    public final void onClick(View v) {
        CalendarPreferencesActivity.showColorDialog(parent.activity, 3, null, button);
        parent.activity.setResult(5);
    }
}
