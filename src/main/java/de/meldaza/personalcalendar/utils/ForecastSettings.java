/*
 * Has no fields; its constructor takes the owning WeatherDetails and stores nothing.
 */
package de.meldaza.personalcalendar.utils;

public final class ForecastSettings {

    public ForecastSettings(final WeatherDetails details) {
    }

}
