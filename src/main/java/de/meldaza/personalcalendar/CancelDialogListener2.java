/*
 * Dialog button handler that cancels its dialog, whichever button was pressed.
 */
package de.meldaza.personalcalendar;

import android.content.DialogInterface;

	final class CancelDialogListener2 implements DialogInterface.OnClickListener {

		@Override
		public final void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
		}
	}
