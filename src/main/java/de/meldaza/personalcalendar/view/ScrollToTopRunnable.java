/*
 * Scrolls a horizontal scroll view back to its origin, then marks the year column view for a
 * redraw before invalidating it, so the next draw sees the flag set.
 */
package de.meldaza.personalcalendar.view;

import android.widget.HorizontalScrollView;

final class ScrollToTopRunnable implements Runnable {

	private HorizontalScrollView horizontalScrollView;
	private YearColumnView yearColumnView;

	ScrollToTopRunnable(final YearColumnView yearColumnView, final HorizontalScrollView horizontalScrollView) {
		super();
		this.yearColumnView = yearColumnView;
		this.horizontalScrollView = horizontalScrollView;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run() */
	@Override
	public final void run() {
		horizontalScrollView.scrollTo(0, 0);
		yearColumnView.needsRedraw = true;
		yearColumnView.invalidate();
	}

}
