/*
 * Scrolls the ScrollView to x 0 and to the agenda's selectedY, which is read when the runnable
 * runs, not when it is built.
 */
package de.meldaza.personalcalendar.view;

import android.widget.ScrollView;

final class AgendaScrollRunnable implements Runnable {

	private AgendaView agendaView;
	private ScrollView scrollView;

	AgendaScrollRunnable(AgendaView agendaView, ScrollView scrollView) {
		this.agendaView = agendaView;
		this.scrollView = scrollView;
	}
	
	public final void run() {
		scrollView.scrollTo(0, agendaView.selectedY);
	}
}
