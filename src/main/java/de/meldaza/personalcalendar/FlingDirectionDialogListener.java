/*
 * On a dialog click, closes that dialog and opens one with vertical and horizontal radio buttons
 * for the fling direction, preset from the default_flingDirection preference. Click listeners on
 * the two buttons set both states every time, so checking one unchecks the other. The neutral
 * button's FlingDirectionSaveListener stores the result by reading the vertical button alone.
 */
package de.meldaza.personalcalendar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import de.meldaza.personalcalendar.view.CalendarView;

import unnamed.ResourceIds;
import unnamed.ViewIds;

final class FlingDirectionDialogListener implements DialogInterface.OnClickListener {
    private PersonalCalendarMain main;

    FlingDirectionDialogListener(PersonalCalendarMain main) {
        this.main = main;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        PersonalCalendarMain main = this.main;
        Context context = this.main;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        View view = inflater.inflate(ResourceIds.flingDirectionLayout,
                (ViewGroup) main.findViewById(ResourceIds.dialogRoot));
        RadioButton verticalButton = (RadioButton) view.findViewById(ViewIds.verticalRadio);
        RadioButton horizontalButton = (RadioButton) view.findViewById(ViewIds.horizontalRadio);
        String direction = CalendarView.preferences.getString("default_flingDirection", "horizontal");
        // Only the exact string vertical checks the vertical button. A missing key gives the
        // default horizontal, and any other stored text also shows horizontal.
        if (direction.equals("vertical")) {
            verticalButton.setChecked(true);
            horizontalButton.setChecked(false);
        } else {
            verticalButton.setChecked(false);
            horizontalButton.setChecked(true);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        // The save listener gets only the vertical button: checked saves vertical, and anything
        // else saves horizontal.
        builder.setNeutralButton(17039370, new FlingDirectionSaveListener(main, verticalButton));
        // The buttons are kept exclusive in code. Each click explicitly sets one button checked
        // and the other unchecked.
        verticalButton.setOnClickListener(new VerticalRadioClickListener(main, verticalButton, horizontalButton));
        horizontalButton.setOnClickListener(new HorizontalRadioClickListener(main, verticalButton, horizontalButton));
        builder.create().show();
    }
}
