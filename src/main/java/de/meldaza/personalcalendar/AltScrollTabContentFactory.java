/*
 * Supplies a tab host with one fixed scroll view: whatever tag is asked for, the view given to the
 * constructor is returned.
 */
package de.meldaza.personalcalendar;

import android.view.View;
import android.widget.ScrollView;
import android.widget.TabHost;

final class AltScrollTabContentFactory implements TabHost.TabContentFactory {

    private ScrollView view;

    AltScrollTabContentFactory(CalendarEventActivity activity, ScrollView view) {
        this.view = view;
    }

    @Override
    public View createTabContent(String tag) {
        return view;
    }
}
