/*
 * Loads the preceding months into the agenda list when the previous button is clicked, through the
 * static loadPreviousMonths helper with the view and true passed in.
 */
package de.meldaza.personalcalendar.view;

import android.view.View;

final class AgendaView2PreviousClickListener implements View.OnClickListener {

	private AgendaView2 agendaView2;

	AgendaView2PreviousClickListener(final AgendaView2 agendaView2) {
		super();
		this.agendaView2 = agendaView2;
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View) */
	@Override
	public final void onClick(final View button) {
		AgendaView2.loadPreviousMonths(agendaView2, true);
	}

}
