package de.meldaza.personalcalendar.utils;

import android.content.DialogInterface;

/**
 * Closes a dialog of the sticker explorer.
 */
final class StickerCannotReadListener implements DialogInterface.OnClickListener
{
	StickerCannotReadListener(StickerExplorer explorer)
	{
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}
}
