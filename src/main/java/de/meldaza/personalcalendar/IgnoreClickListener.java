/*
 * Does nothing when its dialog button is pressed, so choosing it only lets the dialog close.
 */
package de.meldaza.personalcalendar;

import android.content.DialogInterface;

final class IgnoreClickListener implements DialogInterface.OnClickListener {

    IgnoreClickListener(ItemChoiceClickListener parent) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
