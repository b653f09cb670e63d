package de.meldaza.personalcalendar.view;

import android.widget.ScrollView;

/**
 * ScrollViewRunnable to scroll a ScrollView to a fixed offset.
 */
final class ScrollViewRunnable implements Runnable {
	private ScrollView scrollView; private int offset;
	ScrollViewRunnable(CombiView combiView, ScrollView scrollView, int offset) {
		this.scrollView = scrollView; this.offset = offset;
	}
	public final void run() { scrollView.scrollTo( 0, offset ); }
}
