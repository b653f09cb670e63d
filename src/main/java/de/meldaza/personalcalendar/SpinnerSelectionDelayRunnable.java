/*
 * Sets a spinner's selection to a fixed position when run, so the selection can be deferred by
 * posting this runnable.
 */
package de.meldaza.personalcalendar;

import android.widget.Spinner;

final class SpinnerSelectionDelayRunnable implements Runnable {
    private Spinner spinner;
    private int position;

    SpinnerSelectionDelayRunnable(RemindersEditActivity activity, Spinner spinner, int position) {
        this.spinner = spinner;
        this.position = position;
    }

    @Override
    public final void run() {
        this.spinner.setSelection(this.position);
    }
}
