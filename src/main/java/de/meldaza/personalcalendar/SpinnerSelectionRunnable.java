/*
 * Selects a stored position on a spinner when run. It behaves exactly like
 * SpinnerSelectionDelayRunnable.
 */
package de.meldaza.personalcalendar;

import android.widget.Spinner;

final class SpinnerSelectionRunnable implements Runnable {
    private Spinner spinner;
    private int position;

    SpinnerSelectionRunnable(RemindersEditActivity activity, Spinner spinner, int position) {
        this.spinner = spinner;
        this.position = position;
    }

    @Override
    public final void run() {
        this.spinner.setSelection(this.position);
    }
}
