/*
 * Gives a tab host one fixed linear layout as content, returning the same layout for every tag it
 * is asked for.
 */
package de.meldaza.personalcalendar;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;

final class LinearLayoutTabContentFactory implements TabHost.TabContentFactory {

    private LinearLayout layout;

    LinearLayoutTabContentFactory(CalendarEventActivity activity, LinearLayout layout) {
        this.layout = layout;
    }

    @Override
    public View createTabContent(String tag) {
        return layout;
    }
}
