/*
 * Global layout listener that keeps a reference to the activity and reads its current view id on
 * every layout pass.
 */
package de.meldaza.personalcalendar;

import android.view.ViewTreeObserver;

final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener{
private PersonalCalendarMain activity;
	
	LayoutListener(PersonalCalendarMain activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onGlobalLayout(){
		int currentView = activity.currentView;
	}
}
