/*
 * Draws a single header row of month names on filled dark rectangles, one column per month, with
 * the year above them when expanded. The constructors set the shared row height. onMeasure sizes
 * the view to that height, or in widget mode derives the column count from the width. onDraw
 * recomputes the cell geometry from columnWidth and density on every pass. setColumnWidth fixes
 * the width for twelve columns and remeasures.
 */
package de.meldaza.personalcalendar.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class YearColumnTitleView extends CalendarView {

	private Calendar calendar;
	private SimpleDateFormat monthFormat3 = new SimpleDateFormat("MMMM");
	private int columnWidth = 200;
	private int columnCount = 12;
	private int columnPixelWidth;
	private float cellWidth;
	private float strokeWidth;
	/**
	 * Shared by every instance and overwritten by each constructor; e.g. baseTextSize 12 and
	 * density 2 give (12 + 8) * 2 = 40 pixels.
	 */
	public static float rowHeight;
	public boolean expanded = false;

	public YearColumnTitleView(Context context) {
		this(context, null, 0);
	}

	public YearColumnTitleView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public YearColumnTitleView(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, false);
	}

	public YearColumnTitleView(Context context, boolean widgetMode) {
		this(context, null, 0, widgetMode);
	}

	public YearColumnTitleView(Context context, AttributeSet attrs,
			int defStyle, boolean widgetMode) {
		super(context, attrs, defStyle, widgetMode);

		setBackgroundColor(this.widgetMode ? Color.TRANSPARENT : Color.rgb(250, 250,
				250));
		
		rowHeight = (baseTextSize + 8) * density;
		if(expanded) rowHeight *= 3;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(!widgetMode) {
        	View parent = (View) getParent();
        	setMeasuredDimension(Math.max(parent.getWidth(), widthMeasureSpec),
        			(int) rowHeight);
        	requestLayout();
        }
        else {
			columnPixelWidth = widthMeasureSpec;
			// Each column gets 150 pixels unless expanded; e.g. 600 gives 4 columns, then 600 / (4
			// * 2) = 75 for columnWidth at density 2.
			columnCount = expanded ? 12 : (int) (columnPixelWidth / 150);
			columnWidth = (int) (columnPixelWidth / (columnCount * density));
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
	}

	@Override
	protected void onDraw(Canvas canvas) {
		cellWidth = columnWidth * density;
		strokeWidth = widgetMode ? 1 : 3;
		// When expanded, the month row sits three text sizes above the bottom edge, leaving room
		// above it for the year.
		int py = expanded ? (int) (getHeight() - 3 * baseTextSize * density) : 0;
		final int offset = 2;
		
		Typeface boldTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
		// Works on a copy so the shared current calendar is not moved, with the time of day
		// cleared before stepping through months.
		calendar = (Calendar) getCurrentCalendar().clone();
		calendar.set(Calendar.AM_PM, 0);
		calendar.set(Calendar.HOUR, 0);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		int firstMonth = expanded ? 0 : calendar.get(Calendar.MONTH);
		// A full row of twelve always starts at January; a collapsed row of fewer columns starts
		// at the current month.
		if(columnCount == 12) firstMonth = 0;
		
		// year
		if(expanded) {
    		paint.setTypeface(boldTypeface);
    		paint.setTextSize(2 * baseTextSize * density);
			int year = calendar.get(Calendar.YEAR);
			paint.setColor(Color.DKGRAY);
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(String.valueOf(year), getWidth() / 2, (5 + baseTextSize) * density, paint);
		}
		
		// month names and rectangles
		for(int m = firstMonth; m < firstMonth + columnCount; m++) {
    		paint.setTypeface(boldTypeface);
    		paint.setTextSize((expanded ? 1.5f : 1) * baseTextSize * density);
			
			// Calendar is lenient by default, so m past 11 rolls into the next year: starting at
			// month 9 with 4 columns, m = 12 formats as January.
			calendar.set(Calendar.MONTH, m);
			calendar.set(Calendar.DATE, 1);
			paint.setAntiAlias(false);
			
			// month background
			boolean showDateNumbers = !widgetMode || expanded;
			if(showDateNumbers) {
				paint.setColor(Color.DKGRAY);
				paint.setStyle(Paint.Style.FILL);
				// Each rectangle is inset by half the stroke on both sides, so neighbours are
				// separated by strokeWidth * density; e.g. cellWidth 150, stroke 3 and density 2
				// fill x from 3 to 147.
				float x = (m - firstMonth) * cellWidth;
				canvas.drawRect(x + density * strokeWidth / 2, 
						py,
						(m - firstMonth + 1) * cellWidth - density * strokeWidth / 2,
						(expanded ? 1.3f : 1) * rowHeight + py - density * strokeWidth / 2, 
						paint);
			}
			// Dark text for a dimmed widget, white otherwise.
			paint.setColor(widgetMode && dimMode > 0 ? Color.DKGRAY : Color.WHITE);
			paint.setAntiAlias(true);
			paint.setTextAlign(Paint.Align.CENTER);
			
			String monthStr = monthFormat3.format(calendar.getTime());
			float x = (m - firstMonth) * cellWidth;
			canvas.drawText(monthStr, x + cellWidth / 2, py + (expanded ? 1.5f : 1) * baseTextSize * density + offset, paint);
		}
	}

	public void setColumnWidth(int columnWidth) {
		// Sized for all twelve months: 50 per column at density 2 gives 1200 pixels, which is
		// passed straight to measure.
		columnPixelWidth = (int) (columnWidth * 12 * density);
		this.columnWidth = columnWidth;
		measure(columnPixelWidth, getHeight());
	}


}
