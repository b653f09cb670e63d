package de.meldaza.personalcalendar.utils;

import android.app.Activity;
import android.view.View;

/** Closes the error report screen. */
final class CloseClickListener implements View.OnClickListener {
	private final Activity activity;

	CloseClickListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}
}
