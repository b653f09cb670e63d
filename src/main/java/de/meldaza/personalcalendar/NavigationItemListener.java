/*
 * Handles action bar navigation picks by doing nothing and returning false, which reports each
 * selection as unhandled.
 */
package de.meldaza.personalcalendar;

import android.app.ActionBar;

final class NavigationItemListener implements ActionBar.OnNavigationListener {
    NavigationItemListener(PersonalCalendarMain main) {
    }

    @Override
    public final boolean onNavigationItemSelected(int position, long id) {
        return false;
    }
}
