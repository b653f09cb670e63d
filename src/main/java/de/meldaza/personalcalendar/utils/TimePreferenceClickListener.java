/*
 * Passes a preference click on to the stored TimePreference's onClick and returns true, which
 * reports the click as handled so no default handling follows.
 */
package de.meldaza.personalcalendar.utils;

import android.preference.Preference;

final class TimePreferenceClickListener implements Preference.OnPreferenceClickListener {
    private TimePreference preference;
 
    TimePreferenceClickListener(final TimePreference prefsActivity) {
        this.preference = prefsActivity;
    }
 
    @Override
    public final boolean onPreferenceClick(final Preference pref) {
        TimePreference.showTimePicker(preference);
        return true;
    }
 
}
