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
                this.preference.showDialog(null);
                return true;
        }

}
