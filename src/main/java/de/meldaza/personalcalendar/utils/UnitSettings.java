/*
 * Has no fields; its constructor takes the owning WeatherDetails and stores nothing.
 */
package de.meldaza.personalcalendar.utils;

public final class UnitSettings {

    public UnitSettings(final WeatherDetails details) {
    }

}
