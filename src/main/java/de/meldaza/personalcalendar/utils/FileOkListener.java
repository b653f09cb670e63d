package de.meldaza.personalcalendar.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;

/**
 * Returns the chosen file (extras "filename" and "filepath") to the caller of the file explorer.
 */
final class FileOkListener implements DialogInterface.OnClickListener
{
	private FileExplorer explorer;
	private File file;

	FileOkListener(FileExplorer explorer, File file)
	{
		this.explorer = explorer;
		this.file = file;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		Intent result = new Intent();
		result.putExtra("filename", file.getName());
		result.putExtra("filepath", file.getPath());
		explorer.setResult(Activity.RESULT_OK, result);
		dialog.dismiss();
		explorer.finish();
	}
}
