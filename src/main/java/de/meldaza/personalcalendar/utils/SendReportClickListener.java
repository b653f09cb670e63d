/*
 * Send button of the error screen: hands the prepared report mail on to the mail app the user
 * picks.
 */
package de.meldaza.personalcalendar.utils;

import android.content.Intent;
import android.view.View;

final class SendReportClickListener implements View.OnClickListener {

	private PCalError activity;
	private Intent emailIntent;

	SendReportClickListener(PCalError activity, Intent emailIntent) {
		this.activity = activity;
		this.emailIntent = emailIntent;
	}

	@Override
	public final void onClick(View v) {
		activity.startActivity(Intent.createChooser(emailIntent, null));
	}
}
