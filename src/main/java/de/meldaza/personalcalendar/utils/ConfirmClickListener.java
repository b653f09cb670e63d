package de.meldaza.personalcalendar.utils;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import unnamed.CalendarStore;

/**
 * Copies the selected images into the app's stickers and returns their count (extra "imports").
 */
final class ConfirmClickListener implements View.OnClickListener
{
	private StickerExplorer explorer;

	ConfirmClickListener(StickerExplorer explorer)
	{
		this.explorer = explorer;
	}

	@Override
	public final void onClick(View v)
	{
		Intent result = new Intent();
		result.putExtra("imports", CalendarStore.copyImages(explorer, StickerExplorer.selectedPaths));
		explorer.setResult(Activity.RESULT_OK, result);
		explorer.finish();
	}
}
