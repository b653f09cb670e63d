/*
 * Runnable that animates the shared static fastView closed when it is open and its locked flag is
 * false; the constructor's activity is ignored.
 */
package de.meldaza.personalcalendar;

final class DrawerCloser implements Runnable{
	
	DrawerCloser(PersonalCalendarMain activity) {
	}
	
	@Override
	public final void run() {
		if(PersonalCalendarMain.fastView.isOpened() && !PersonalCalendarMain.fastView.locked){
			PersonalCalendarMain.fastView.animateClose();
		}			
	}
}
