/*
 * Action bar navigation handler that switches the activity to the view id at the chosen position
 * and always reports the selection as handled.
 */
package de.meldaza.personalcalendar;

import android.app.ActionBar;

final class NavigationListener implements ActionBar.OnNavigationListener {
	
	private PersonalCalendarMain activity;
	
	NavigationListener(PersonalCalendarMain activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onNavigationItemSelected(int itemPosition, long itemId) {
		if(activity.currentView != PersonalCalendarMain.viewIds.get(itemPosition)){		
			activity.changeView(PersonalCalendarMain.viewIds.get(itemPosition), false);
		}
		return true;
	}
}
