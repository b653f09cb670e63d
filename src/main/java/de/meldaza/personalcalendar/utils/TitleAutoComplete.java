/*
 * Text field that offers title suggestions through a TitleCursorAdapter. Each of the three
 * constructors sets the suggestion threshold to 0 and attaches a new adapter whose cursor starts
 * out null.
 */
package de.meldaza.personalcalendar.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.CalendarContract;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class TitleAutoComplete extends AutoCompleteTextView
{
	/**
	 * Projection of the event id and title columns from the platform calendar provider.
	 */
	static final String[] COLUMNS = { CalendarContract.Events._ID, CalendarContract.Events.TITLE };
	
	@SuppressLint("NewApi")
	public TitleAutoComplete(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.setThreshold(0);
		this.initAdapter();
	}
	
	public TitleAutoComplete(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.setThreshold(0);
		this.initAdapter();
	}
	
	public TitleAutoComplete(Context context)
	{
		super(context);
		this.setThreshold(0);
		this.initAdapter();
	}
	
	private void initAdapter()
	{
	    TitleCursorAdapter titleAdapter = new TitleCursorAdapter(this.getContext(), null, false);
	    this.setAdapter(titleAdapter);
	}
}
