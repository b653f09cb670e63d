/*
 * Holds a text size that stays 0.0 until setSize is called. Any float is accepted.
 */
package de.meldaza.personalcalendar.utils;

public final class TextSizeSettings {
    
    private float size;

    public TextSizeSettings(final WeatherDetails details) {
    }

    public float getSize() {
        return size;
    }

    public void setSize(final float size) {
        this.size = size;
    }
    
}
