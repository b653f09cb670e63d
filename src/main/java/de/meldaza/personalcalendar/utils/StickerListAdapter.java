/*
 * Binds each entry name to a row and looks up the entry's file path in entryPaths. The row gets a
 * grey background when selectedPaths contains that path and a white one otherwise.
 */
package de.meldaza.personalcalendar.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.ViewIds;

/**
 * Rows of the sticker explorer: the entry name, grey behind the selected images.
 */
final class StickerListAdapter extends ArrayAdapter<String>
{
	private int rowLayout;
	private HashMap<String, String> entryPaths;
	/**
	 * Membership is tested with contains, so it goes by equals on the path values held in this
	 * list.
	 */
	private ArrayList selectedPaths;

	StickerListAdapter(Context context, int rowLayout, List<String> entries, HashMap<String, String> entryPaths, ArrayList selectedPaths)
	{
		super(context, rowLayout, entries);
		this.rowLayout = rowLayout;
		this.entryPaths = entryPaths;
		this.selectedPaths = selectedPaths;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A recycled row is reused as-is, which is only correct because every row uses the same
		// rowLayout.
		View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);
		String entry = getItem(position);
		((TextView) row.findViewById(ViewIds.entryName)).setText(entry);
		String path = entryPaths.get(entry);
		// The background is set in both cases because a recycled row would otherwise keep the
		// colour of the entry it showed before. A null path or a null selection list gives white;
		// a selected row gets half-transparent grey (alpha 127).
		row.setBackgroundColor(path != null && selectedPaths != null && selectedPaths.contains(path) ? Color.argb(127, 160, 160, 160) : Color.rgb(255, 255, 255));
		return row;
	}
}
