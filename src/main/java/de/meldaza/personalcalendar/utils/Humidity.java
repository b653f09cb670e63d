/*
 * Relative humidity of one forecast item, in percent.
 */
package de.meldaza.personalcalendar.utils;

public final class Humidity {

    private final int value;

    public Humidity(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
