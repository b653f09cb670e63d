/*
 * Switches the main activity to view 1 when the navigate control is clicked.
 */
package de.meldaza.personalcalendar.view;

import android.view.View;

import de.meldaza.personalcalendar.PersonalCalendarMain;

/**
 * The navigate OnClickListener
 */
final class DateViewNavigateClickListener implements View.OnClickListener {
	private DateView dateView;
	/**
	 * Only the date view is kept, for its context.
	 */
	DateViewNavigateClickListener(DateView dateView) { this.dateView = dateView; }

	/**
	 * The clicked view is ignored, and the context must be the main activity or the cast throws.
	 */
	public final void onClick(View view) {
		((PersonalCalendarMain) dateView.context).switchToView(1);
	}// onClick(View)

}// DateViewNavigateClickListener
