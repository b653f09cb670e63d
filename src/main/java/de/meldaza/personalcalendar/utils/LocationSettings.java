/*
 * Holds the weather location, the units name and a refresh interval. Nothing is set at
 * construction, so getLocation and getUnits return null and getRefreshInterval returns 0 until the
 * setters run. No value is checked.
 */
package de.meldaza.personalcalendar.utils;

public final class LocationSettings {

    private String location;
    private int refreshInterval;
    private String units;

    public LocationSettings(final WeatherDetails details) {
    }

    public int getRefreshInterval() {
        return refreshInterval;
    }

    public void setRefreshInterval(final int refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(final String location) {
        this.location = location;
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(final String units) {
        this.units = units;
    }

}
