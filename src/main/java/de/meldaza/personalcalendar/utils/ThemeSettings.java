/*
 * Holds a theme number that stays 0 until setTheme is called.
 */
package de.meldaza.personalcalendar.utils;

public final class ThemeSettings {
    
    private int theme;

    public ThemeSettings(final WeatherDetails details) {
    }

    public int getTheme() {
        return theme;
    }

    public void setTheme(final int theme) {
        this.theme = theme;
    }
    
}
