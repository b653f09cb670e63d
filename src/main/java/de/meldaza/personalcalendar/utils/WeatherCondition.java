/*
 * The weather condition of one forecast item as the weather service names it: its condition code
 * (WeatherDetails.getWeatherIcon maps it to an icon), a description in the asked language and the
 * service's icon name, which ends with "n" at night.
 */
package de.meldaza.personalcalendar.utils;

public final class WeatherCondition {

    private final int id;
    private final String description;
    private final String icon;

    public WeatherCondition(final int id, final String description, final String icon) {
        this.id = id;
        this.description = description;
        this.icon = icon;
    }

    public int getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public String getIcon() {
        return icon;
    }
}
