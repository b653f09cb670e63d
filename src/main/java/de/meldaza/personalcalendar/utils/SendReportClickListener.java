package de.meldaza.personalcalendar.utils;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/** Hands the prepared error report mail to the mail app the user picks. */
final class SendReportClickListener implements View.OnClickListener {
	private final Activity activity;
	private final Intent emailIntent;

	SendReportClickListener(Activity activity, Intent emailIntent) {
		this.activity = activity;
		this.emailIntent = emailIntent;
	}

	@Override
	public void onClick(View v) {
		activity.startActivity(Intent.createChooser(emailIntent, null));
	}
}
