/*
 * Turns the agenda view into a search result list: search clears searchResults, shows the
 * grandparent's progress indicator and asks calendarService to load matching events into the set,
 * and updateButtons copies the set into viewTypes, fills or refreshes the adapter and hides the
 * indicator. collectEntries builds entries from that set rather than a date range, and the
 * inherited date syncing is turned off.
 */
package de.meldaza.personalcalendar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import de.meldaza.personalcalendar.utils.EventListAdapter;

import java.util.ArrayList;
import java.util.TreeSet;

import unnamed.CalendarEvent;
import unnamed.ViewIds;

/**
 * Shows search results.
 */
public class SearchView2 extends AgendaView2 {
	/**
	 * Holds the results of the latest search; cleared on every search, even for an empty query.
	 */
	private TreeSet searchResults = new TreeSet();

	public SearchView2(final Context context, final AttributeSet attr, final boolean enableCompact) {
		super(context, attr);

		// search results show neither empty days nor the compact view
		showEmptyDays = false;
		compactView = false;
	}

	public SearchView2(final Context context, final boolean enableCompact) {
		this(context, null, enableCompact);
	}

	public SearchView2(final Context context, final AttributeSet attr) {
		this(context, attr, false);
	}

	@Override
	protected final void setupListeners() {
		listView.setOnItemClickListener(new SearchItemClickListener(this));
	}

	/**
	 * An empty query only clears the results: no load starts and the progress indicator isn't
	 * shown. The search spans calendarService's start and end calendars.
	 */
	public final void search(final Context context, final String query) {
		if (query.length() > 0)
			((View) getParent().getParent()).findViewById(ViewIds.searchProgress).setVisibility(View.VISIBLE);
		searchResults.clear();
		if (query.length() > 0)
			calendarService.loadEvents(context, searchResults, query, calendarService.startCalendar.getTimeInMillis(), calendarService.endCalendar.getTimeInMillis(), this);
	}

	public final void updateButtons() {
		viewTypes.clear();
		viewTypes.addAll(searchResults);
		if (adapter == null) {
			adapter = new EventListAdapter(context, calendarService, viewTypes, null, null, compactView);
			listView.setAdapter(adapter);
		} else {
			adapter.setData(viewTypes, null, null);
			adapter.notifyDataSetChanged();
		}
		((View) getParent().getParent()).findViewById(ViewIds.searchProgress).setVisibility(View.GONE);
	}

	public final void selectEvent(final CalendarEvent event) {
		// Scrolls to the event's position in viewTypes as found by indexOf.
		final int index = viewTypes.indexOf(event);
		listView.setSelection(index);
	}

	@Override
	protected final void syncDates() {}

	@Override
	protected final void collectEntries(final long startSeconds, final long endSeconds, final ArrayList filteredList, final ArrayList viewTypes, final ArrayList events, final boolean duplicates) {
		// index counts only kept events, so it matches list positions; selectedPosition is taken
		// once, for the first kept event starting after today (compareTo gives 1), and is left
		// alone if already set.
		int index = 0;
		for (final CalendarEvent event : (TreeSet<CalendarEvent>) searchResults) {
			if (event.localOnly || CalendarView.isEventFiltered(event, context, calendarService, false))
				continue;
			viewTypes.add(event);
			if (selectedPosition == -1 && event.getStartCalendar().compareTo(CalendarView.todayCalendar) == 1)
				selectedPosition = index;
			index++;
		}
	}
}
