/*
 * Dialog button handler that cancels the dialog it belongs to; the activity passed to the
 * constructor is not kept.
 */
package de.meldaza.personalcalendar;

import android.content.DialogInterface;

	final class CancelDialogClickListener implements DialogInterface.OnClickListener {
	
		CancelDialogClickListener(PersonalCalendarMain activity){			
		}
	
		@Override
		public final void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
		}
	}
