/*
 * Wraps a refresh of one date view in a Runnable so it can be handed to anything that runs one
 * later.
 */
package de.meldaza.personalcalendar.view;

final class DateViewRefreshRunnable implements Runnable {
	private DateView dateView;
	DateViewRefreshRunnable(DateView dateView) { this.dateView = dateView; }
	public final void run() { dateView.refresh(); }
}
