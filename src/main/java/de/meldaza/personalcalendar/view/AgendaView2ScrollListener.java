/*
 * Extends the agenda list as the user scrolls. Once the static start date is set, rows near the
 * top pull in earlier months and rows near the bottom pull in later months, until the view reports
 * its start or end as reached.
 */
package de.meldaza.personalcalendar.view;

import android.widget.AbsListView;

final class AgendaView2ScrollListener implements AbsListView.OnScrollListener {

	private AgendaView2 agendaView2;

	AgendaView2ScrollListener(final AgendaView2 agendaView2) {
		super();
		this.agendaView2 = agendaView2;
	}

	/* (non-Javadoc)
	 * @see android.widget.AbsListView.OnScrollListener#onScrollStateChanged(android.widget.AbsListView, int) */
	@Override
	public final void onScrollStateChanged(final AbsListView view, final int scrollState) {
		new StringBuilder("scrollstate=").append(scrollState);
	}

	/* (non-Javadoc)
	 * @see android.widget.AbsListView.OnScrollListener#onScroll(android.widget.AbsListView, int, int, int) */
	@Override
	public final void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
			final int totalItemCount) {
		if (AgendaView2.startDate != null) {
			// Earlier months load while the first visible row index is below 12.
			if ((firstVisibleItem < 12) && (!agendaView2.reachedStart)) {
				AgendaView2.loadPreviousMonths(agendaView2, true);
			}
			// Example: with 100 rows and row 75 first visible, 25 rows remain, fewer than 30, so
			// later months load; a short list can trigger both loads in one call.
			if (((totalItemCount - firstVisibleItem) < 30) && (!agendaView2.reachedEnd)) {
				agendaView2.loadNextMonths(true);
			}
		}

	}

}
