/*
 * Selection handler that switches the activity to the view whose id sits at the selected position
 * in the static viewIds list.
 */
package de.meldaza.personalcalendar;

import android.view.View;
import android.widget.AdapterView;

final class ItemSelectedListener implements AdapterView.OnItemSelectedListener {
	
	private PersonalCalendarMain activity;
	
	ItemSelectedListener(PersonalCalendarMain activity) {
		this.activity = activity;
	}

	//Drawer
	@Override
	public final void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// Selecting the view already shown does nothing, so changeView is not called again for the
		// same view.
		if(activity.currentView != PersonalCalendarMain.viewIds.get(arg2)){
			activity.changeView(PersonalCalendarMain.viewIds.get(arg2), false);
		}
	}

	@Override
	public final void onNothingSelected(AdapterView<?> arg0) {}
}
