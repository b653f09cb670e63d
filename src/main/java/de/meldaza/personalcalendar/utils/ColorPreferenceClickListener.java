/*
 * Preference click handler that opens the color dialog for the ColorPreference given at
 * construction, not the clicked argument, and returns true to mark the click handled.
 */
package de.meldaza.personalcalendar.utils;

import android.preference.Preference;

final class ColorPreferenceClickListener implements Preference.OnPreferenceClickListener {
        private ColorPreference preference;
        
        ColorPreferenceClickListener(ColorPreference preference) {
                super();
                this.preference = preference;
        }
        
        @Override
        public final boolean onPreferenceClick(Preference preference) {
                ColorPreference.showColorDialog(this.preference);
                return true;
        }

}
