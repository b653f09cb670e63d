/*
 * Receives the hour and minute that the user confirms in the time picker.
 */
package de.meldaza.personalcalendar.utils;

public interface TimeOfDayCallback {

    void onTimeSet(int hour, int minute);

}
