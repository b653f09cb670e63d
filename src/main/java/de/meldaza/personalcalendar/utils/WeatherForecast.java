/*
 * Keeps forecast items in the order they were added. getItems returns the backing list itself, so
 * changes made through it show up here.
 */
package de.meldaza.personalcalendar.utils;

import java.util.ArrayList;
import java.util.List;

public final class WeatherForecast {
    
    private List items = new ArrayList();
    
    public void addItem(final ForecastItem item) {
        this.items.add(item);
    }
    
    public ForecastItem getItem(final int index) {
        // An index at or past the end gives null. A negative index is not checked and makes the
        // list throw.
        return index < items.size() ? (ForecastItem) items.get(index) : null;
    }
    
    public int getCount() {
        return items.size();
    }
    
    /**
     * @return Returns the items.
     */
    public List getItems() {
        return items;
    }
    
}
