package de.meldaza.personalcalendar;

import android.widget.Toast;

/**
 * Runnable used to show a toast in the main user interface thread.
 */
final class ToastRunnable implements Runnable {

    /** The preferences activity. */
    private CalendarPreferencesActivity activity;

    /** The message to show. */
    private String message;

    /**
     * Constructor.
     *
     * @param context The preferences activity.
     * @param toastMessage The message to show.
     */
    ToastRunnable(CalendarPreferencesActivity context, String toastMessage) {
        activity = context;
        message = toastMessage;
    }

    @Override
    public final void run() {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}
