/*
 * Runnable that clears the activity's licensed flag and asks it to refresh the license state,
 * unless the activity is already finishing.
 */
package de.meldaza.personalcalendar;

final class DelayedRefresh implements Runnable {
	
	private PersonalCalendarMain activity;
	
	DelayedRefresh(PersonalCalendarMain activity){
		this.activity = activity;
	}

	@Override
	public final void run() {
		if(!activity.isFinishing()){
			activity.licensed = false;
			activity.onLicenseRefresh();
		}
	}

}
