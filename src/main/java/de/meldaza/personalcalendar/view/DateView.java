/*
 * The date column of the day view and of the month view with the day's list: a calendar view that
 * draws one day's weekday, day number, month and year, coloured like that weekday in the month
 * grid, and fills the ListView beside it (in the same parent) with that day's events. A tap on the
 * date switches to the month view; swipes over the date or the list page the day.
 */
package de.meldaza.personalcalendar.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import de.meldaza.personalcalendar.utils.EventListAdapter2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TreeMap;

import unnamed.ColorProfile;
import unnamed.ResourceIds;

public class DateView extends CalendarView {

	/** the shown day, at midnight */
	private final Calendar date = Calendar.getInstance();
	/** the events listed beside the date, in list order */
	private ArrayList items = new ArrayList();
	private final SimpleDateFormat weekdayFormat = new SimpleDateFormat("EEEE");
	private final SimpleDateFormat monthYearFormat = new SimpleDateFormat("MMMM yyyy");

	public DateView(Context context) {
		this(context, (AttributeSet) null);
	}

	public DateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public DateView(Context context, boolean widget) {
		super(context, widget);
		init(context);
	}

	private void init(Context context) {
		gestureDetector = new GestureDetector(context, new SwipeGestureListener(this, (byte) 0));
		updateToday(getCurrentCalendar() != null ? getCurrentCalendar() : getTodayCalendar());
		if (!widgetMode) {
			setOnClickListener(new DateViewNavigateClickListener(this));
		}
	}

	/** the calendar mode the date column is shown in (2 or 6) */
	public final int getViewMode() {
		return getCalendarMode();
	}

	/** shows day and lists its events */
	public final void setDate(Calendar day) {
		updateToday(day);
		invalidate();
	}

	/** makes day the shown day; its list is rebuilt on the UI thread */
	public final void updateToday(Calendar day) {
		date.setTimeInMillis(day.getTimeInMillis());
		date.set(Calendar.HOUR_OF_DAY, 0);
		date.set(Calendar.MINUTE, 0);
		date.set(Calendar.SECOND, 0);
		date.set(Calendar.MILLISECOND, 0);
		needsRedraw = true;
		post(new DateViewRefreshRunnable(this));
	}

	@Override
	public long measureEventTime(Calendar calendar) {
		updateToday(calendar);
		return date.getTimeInMillis();
	}

	/** fills the ListView beside this view with the shown day's events */
	public final void refresh() {
		ListView listView = findListView();
		if (listView == null || eventSource == null) {
			return;
		}
		TreeMap eventSet = getEventsForDay2(context, date, eventSource, false, false);
		items = new ArrayList(eventSet.values());
		ArrayList rows = buildEventListData(context, eventSet, date, eventSource, false, null);
		listView.setAdapter(new EventListAdapter2(context, eventSource, items, rows, true, ResourceIds.dayEventsItemLayout));
		listView.setOnItemClickListener(new DateViewItemClickListener(this, items));
	}

	private ListView findListView() {
		if (!(getParent() instanceof ViewGroup)) {
			return null;
		}
		ViewGroup parent = (ViewGroup) getParent();
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			if (child instanceof ListView) {
				return (ListView) child;
			}
		}
		return null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
				? MeasureSpec.getSize(heightMeasureSpec) : (int) (6.5f * baseTextSize * density);
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		ColorProfile theme = ColorProfile.currentProfile;
		int dayColor;
		switch (date.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.SUNDAY:
			dayColor = theme.getSundayColor();
			break;
		case Calendar.SATURDAY:
			dayColor = theme.getSaturdayColor();
			break;
		default:
			dayColor = theme.weekday1Color;
			break;
		}
		// today is marked with the active colour
		if (date.getTimeInMillis() == getTodayCalendar().getTimeInMillis()) {
			dayColor = theme.getActiveColor();
		}
		float width = getWidth();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(dayColor);
		paint.setAlpha(dimMode > 0 ? 160 : 255);
		canvas.drawRect(0, 0, width, getHeight(), paint);

		paint.setColor(ColorProfile.contrastTextColor(dayColor));
		paint.setTypeface(regularTypeface);
		paint.setTextAlign(Paint.Align.CENTER);
		float small = baseTextSize * density;
		float big = 3.0f * small;
		paint.setTextSize(small);
		canvas.drawText(weekdayFormat.format(date.getTime()), width / 2, 1.3f * small, paint);
		paint.setTextSize(big);
		canvas.drawText(String.valueOf(date.get(Calendar.DAY_OF_MONTH)), width / 2, 1.3f * small + big, paint);
		paint.setTextSize(small);
		canvas.drawText(monthYearFormat.format(date.getTime()), width / 2, 2.6f * small + big, paint);
		paint.setTextAlign(Paint.Align.LEFT);
		needsRedraw = false;
	}
}
