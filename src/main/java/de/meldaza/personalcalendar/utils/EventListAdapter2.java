/*
 * Binds each list row by pairing the event at a position in items with the string map at the same
 * position in rows. items decides the count, so rows needs at least as many entries. Row views are
 * inflated once from rowLayout and reused through an EventViewHolder stored as the view's tag, so
 * getView only rebinds the text, colour and icon.
 */
package de.meldaza.personalcalendar.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.CalendarEvent;
import unnamed.CalendarStore;
import unnamed.ViewIds;

/**
 * Lists events with the row maps CalendarView.buildEventListData builds for them ("date",
 * "title", "color"), row i showing event i. The icon of a row is the event's icon; with an
 * EventPickListener set, a tap on it picks the row's event.
 */
public final class EventListAdapter2 extends BaseAdapter {
	private Context context;
	private CalendarStore eventStore;
	/** the events, in the order of the rows */
	public ArrayList items;
	/**
	 * Row maps parallel to items: entry i supplies the texts and the colour of event i.
	 */
	private ArrayList rows;
	private boolean showIcons;
	private int rowLayout;
	/**
	 * Null until setEventPicker is called; while it is null, icons get no click listener.
	 */
	private EventPickListener eventPicker;

	public EventListAdapter2(final Context context, final CalendarStore eventStore, final ArrayList items,
			final ArrayList rows, final boolean showIcons, final int rowLayout) {
		super();
		this.context = context;
		this.eventStore = eventStore;
		this.items = items;
		this.rows = rows;
		this.showIcons = showIcons;
		this.rowLayout = rowLayout;
	}

	public final void setEventPicker(final EventPickListener eventPicker) {
		this.eventPicker = eventPicker;
	}

	/**
	 * Swaps both lists together so they stay aligned. It does not notify, so the list shows the
	 * new data only after notifyDataSetChanged.
	 */
	public final void setData(final ArrayList items, final ArrayList rows) {
		this.items = items;
		this.rows = rows;
	}

	@Override
	public final int getCount() {
		return items.size();
	}

	@Override
	public final Object getItem(final int position) {
		return items.get(position);
	}

	@Override
	public final long getItemId(final int position) {
		return position;
	}

	@Override
	public final View getView(final int position, View convertView, final ViewGroup parent) {
		EventViewHolder holder;
		// A recycled view already carries its holder, so findViewById runs only for newly inflated
		// rows.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(rowLayout, parent, false);
			holder = new EventViewHolder(this, (byte) 0);
			holder.container = convertView.findViewById(ViewIds.calendarColor);
			holder.dateView = (TextView) convertView.findViewById(ViewIds.time);
			holder.titleView = (TextView) convertView.findViewById(ViewIds.title);
			holder.locationView = (TextView) convertView.findViewById(ViewIds.description);
			holder.iconView = (ImageView) convertView.findViewById(ViewIds.eventIcon);
			convertView.setTag(holder);
		} else {
			holder = (EventViewHolder) convertView.getTag();
		}

		final CalendarEvent event = (CalendarEvent) items.get(position);
		HashMap row = (HashMap) rows.get(position);
		holder.dateView.setText((String) row.get("date"));
		holder.titleView.setText((String) row.get("title"));
		// The colour is stored as a decimal int string, for example "-65536" for 0xFFFF0000, so
		// Integer.parseInt yields the ARGB value directly.
		holder.container.setBackgroundColor(Integer.parseInt((String) row.get("color")));
		holder.locationView.setText(event.getLocation());
		// Passing null when icons are off clears any icon left from the row this view showed
		// before.
		holder.iconView.setImageBitmap(showIcons ? event.getIcon(eventStore) : null);
		if (eventPicker != null) {
			// The listener captures this row's event, so a reused view picks its current event
			// rather than the earlier one.
			holder.iconView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					eventPicker.onEventPicked(event);
				}
			});
		}
		return convertView;
	}
}
