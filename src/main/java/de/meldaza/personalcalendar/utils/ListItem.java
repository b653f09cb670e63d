/*
 * One city of a city search: its name and country code. The lists show it as "name, country",
 * the form the weather service takes back as a location.
 */
package de.meldaza.personalcalendar.utils;

public final class ListItem {

    private final String name;
    private final String country;

    public ListItem(final String name, final String country) {
        this.name = name;
        this.country = country;
    }

    public String getName() {
        return name;
    }

    public String getCountry() {
        return country;
    }

    @Override
    public String toString() {
        return name + ", " + country;
    }
}
