/*
 * Close button of the error screen: ends the screen.
 */
package de.meldaza.personalcalendar.utils;

import android.view.View;

final class CloseClickListener implements View.OnClickListener {

	private PCalError activity;

	CloseClickListener(PCalError activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		activity.finish();
	}
}
