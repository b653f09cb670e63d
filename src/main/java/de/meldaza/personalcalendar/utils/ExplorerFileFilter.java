package de.meldaza.personalcalendar.utils;

import java.io.File;
import java.io.FileFilter;

/**
 * Lists the folders and the files whose name ends with the explorer's filter (all files without one).
 */
final class ExplorerFileFilter implements FileFilter
{
	private FileExplorer explorer;

	ExplorerFileFilter(FileExplorer explorer)
	{
		this.explorer = explorer;
	}

	@Override
	public final boolean accept(File file)
	{
		return file.isDirectory() || explorer.filter == null || file.getName().toLowerCase().endsWith(explorer.filter.toLowerCase());
	}
}
