/*
 * Holds an icon size that stays 0.0 until setSize is called. Any float is accepted.
 */
package de.meldaza.personalcalendar.utils;

public final class IconSizeSettings {
    
    private float size;

    public IconSizeSettings(final WeatherDetails details) {
    }

    public float getSize() {
        return size;
    }

    public void setSize(final float size) {
        this.size = size;
    }
    
}
