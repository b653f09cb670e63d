/*
 * When run, requests a new layout pass for the agenda view's list view, the same work
 * AgendaView2LayoutRunnable does.
 */
package de.meldaza.personalcalendar.view;

final class AgendaView2RefreshRunnable implements Runnable {

	private AgendaView2 agendaView2;

	AgendaView2RefreshRunnable(final AgendaView2 agendaView2) {
		super();
		this.agendaView2 = agendaView2;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run() */
	@Override
	public final void run() {
		agendaView2.listView.requestLayout();
	}

}
