package de.meldaza.personalcalendar;

import android.content.DialogInterface;

/**
 * Simple empty listener. Just for reference purposes.
 */
final class EmptyCancelListener implements DialogInterface.OnClickListener {

    /**
     * Constructor.
     *
     * @param parent The listener for reference purposes only.
     */
    EmptyCancelListener(EventItemClickListener parent) {}

    @Override
    public final void onClick(DialogInterface dialog, int which) {}
}
