/*
 * Thin wrapper over an ArrayList of ListItem entries; getItems returns the live list, so changes
 * through it show in getItem and getSize.
 */
package de.meldaza.personalcalendar.utils;

import java.util.ArrayList;
import java.util.List;

public final class ItemList {

    private List items = new ArrayList();

    public final void addItem(ListItem item) {
        items.add(item);
    }

    public final ListItem getItem(int position) {
        return (ListItem) items.get(position);
    }

    public final int getSize() {
        return items.size();
    }

    public final List getItems() {
        return items;
    }

}
