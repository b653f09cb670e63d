/*
 * Carries a title and a message to the main activity and hands them over when run, but only while
 * the activity is neither finishing nor destroyed.
 */
package de.meldaza.personalcalendar;

final class DelayedWeatherUpdateRunnable implements Runnable {
    private PersonalCalendarMain main;
    private String title;
    private String message;

    DelayedWeatherUpdateRunnable(PersonalCalendarMain main, String title, String message) {
        this.main = main;
        this.title = title;
        this.message = message;
    }

    @Override
    public final void run() {
        // A runnable may run after the activity has closed. This check skips the call in that
        // case.
        if (!this.main.isFinishing() && !this.main.isDestroyed()) {
            PersonalCalendarMain.access$400(this.main, this.title, this.message);
        }
    }
}
