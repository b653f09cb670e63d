/*
 * Handles the decline button of the attendee removal question by doing nothing, which leaves the
 * attendee in place.
 */
package de.meldaza.personalcalendar;

import android.content.DialogInterface;

final class NoOpClickListener2 implements DialogInterface.OnClickListener {

    NoOpClickListener2(AttendeeLongClickListener parent) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
