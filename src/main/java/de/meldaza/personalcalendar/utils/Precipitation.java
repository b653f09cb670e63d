/*
 * Rain or snow of one forecast item, in mm (per 3 hours or per day, as the forecast goes).
 */
package de.meldaza.personalcalendar.utils;

public final class Precipitation {

    private final float value;

    public Precipitation(final float value) {
        this.value = value;
    }

    public float getValue() {
        return value;
    }
}
