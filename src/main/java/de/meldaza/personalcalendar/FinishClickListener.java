/*
 * Dialog button handler that finishes the activity given to its constructor, whichever button was
 * pressed.
 */
package de.meldaza.personalcalendar;

import android.content.DialogInterface;

	final class FinishClickListener implements DialogInterface.OnClickListener {
	
		private PersonalCalendarMain activity;
		
		FinishClickListener(PersonalCalendarMain activity){
			this.activity = activity;
		}
	
		@Override
		public final void onClick(DialogInterface dialog, int which) {
			activity.finish();
		}
	}
