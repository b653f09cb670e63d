package de.meldaza.personalcalendar.utils;

import android.content.DialogInterface;

/**
 * Closes a dialog of the file explorer.
 */
final class CannotReadOkListener implements DialogInterface.OnClickListener
{
	CannotReadOkListener(FileExplorer explorer)
	{
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}
}
