/*
 * Binds each task in events to a row inflated from tasks_2_item and reused through an
 * EventViewHolder2 tag. Title, due date and location are all sized from one textSize; the title
 * gets a third more, so 12 gives 16 for the title and 12 for the rest. The check box reflects
 * matchesRepeatRule and hands its clicks, together with the list and the row's position, to
 * ListItemClickListener.
 */
package de.meldaza.personalcalendar.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import de.meldaza.personalcalendar.R;
import unnamed.CalendarEvent;
import unnamed.CalendarStore;
import unnamed.ViewIds;

/**
 * Lists tasks: title in the event's text colour, due date, location and a check box that shows
 * whether the task is done. A tap on the check box counts as a tap on the row.
 */
public final class EventListAdapter3 extends BaseAdapter {
	private Context context;
	private CalendarStore eventStore;
	public ArrayList events;
	private float textSize = 12;
	/**
	 * Gives a short day name in the default locale, then day.month. without a year, then the time
	 * on a 24-hour clock.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("E d.M. HH:mm");

	public EventListAdapter3(final Context context, final CalendarStore eventStore, final ArrayList events) {
		super();
		this.context = context;
		this.eventStore = eventStore;
		this.events = events;
	}

	/**
	 * Notifying makes the visible rows rebind at once with the new sizes.
	 */
	public final void setTextSize(final float textSize) {
		this.textSize = textSize;
		notifyDataSetChanged();
	}

	@Override
	public final int getCount() {
		return events.size();
	}

	@Override
	public final Object getItem(final int position) {
		return events.get(position);
	}

	@Override
	public final long getItemId(final int position) {
		return position;
	}

	@Override
	public final View getView(final int position, View convertView, final ViewGroup parent) {
		EventViewHolder2 holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.tasks_2_item, parent, false);
			holder = new EventViewHolder2(this, (byte) 0);
			holder.titleView = (TextView) convertView.findViewById(ViewIds.title);
			holder.dateView = (TextView) convertView.findViewById(ViewIds.time);
			holder.locationView = (TextView) convertView.findViewById(ViewIds.description);
			holder.checkBox = (CheckBox) convertView.findViewById(ViewIds.itemCheckBox);
			convertView.setTag(holder);
		} else {
			holder = (EventViewHolder2) convertView.getTag();
		}

		CalendarEvent task = (CalendarEvent) events.get(position);
		holder.titleView.setText(task.getDisplayTitle());
		holder.titleView.setTextSize(textSize + textSize / 3);
		holder.titleView.setTextColor(task.getTextColor(eventStore));
		// The due date shown is the task's end time.
		holder.dateView.setText(dateFormat.format(task.getEndCalendar().getTime()));
		holder.dateView.setTextSize(textSize);
		holder.locationView.setText(task.getLocation());
		holder.locationView.setTextSize(textSize);
		holder.checkBox.setChecked(task.matchesRepeatRule());
		// A new listener on each bind keeps the position right when the view is reused for another
		// row.
		holder.checkBox.setOnClickListener(new ListItemClickListener(this, parent, position));
		return convertView;
	}
}
