/*
 * Fills a collapsible drawer with today's date, today's calendar events, local-only events from
 * the following days and a weather forecast, each governed by shared preferences. refresh is the
 * entry point: it reads the preferences into showEvents and showContactEvents, fills both lists
 * through reused EventListAdapter2 instances, calls updateWeather and finally setExpanded to pick
 * list mode or weather mode. setExpanded and updateWeather both read those two flags, so they only
 * behave as intended after refresh has set them. fitListHeight sizes each list to its rows so the
 * lists can sit together in the drawer.
 */
package de.meldaza.personalcalendar.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.meldaza.personalcalendar.PersonalCalendarMain;
import de.meldaza.personalcalendar.utils.EventListAdapter2;
import de.meldaza.personalcalendar.utils.ForecastGridAdapter;
import de.meldaza.personalcalendar.utils.ForecastItem;
import de.meldaza.personalcalendar.utils.WeatherCondition;
import de.meldaza.personalcalendar.utils.WrappingSlidingDrawer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Locale;
import java.util.TreeMap;

import unnamed.CalendarEvent;
import unnamed.CalendarStore;
import unnamed.ColorProfile;
import unnamed.ResourceIds;
import unnamed.StringIds;
import unnamed.ViewIds;

/**
 * Displays quick calendar information.
 */
@SuppressWarnings("deprecation")
public class FastView extends WrappingSlidingDrawer {
	private static final String TAG = FastView.class.getSimpleName();
	/**
	 * Read from preferences in refresh; together with showContactEvents it decides whether the
	 * toggle button is shown and whether the drawer falls back to weather mode.
	 */
	private boolean showEvents;
	private boolean showContactEvents;
	/**
	 * Set to true by refresh when both lists are turned off and never reset in this class;
	 * setExpanded only shows weather mode while it is true.
	 */
	public boolean autoExpanded = false;
	/** The drawer's lock state (lock/unlock); a locked drawer is left open by DrawerCloser. */
	public boolean locked = false;

	public FastView(final Context context, final AttributeSet attr, final int defStyle) {
		super(context, attr, defStyle);
	}

	public FastView(final Context context, final AttributeSet attr) {
		this(context, attr, 0);
	}

	@Override
	public void lock() {
		super.lock();
		locked = true;
	}

	@Override
	public void unlock() {
		super.unlock();
		locked = false;
	}

	/**
	 * Hooks the toggle button to a FastViewClickListener, so it has to run after the child views
	 * exist.
	 */
	public final void initToggleListener() {
		findViewById(ViewIds.toggleButton).setOnClickListener(
				new FastViewClickListener(this)
				);
	}

	/**
	 * Switches between weather mode and list mode by toggling the visibility of titles and lists,
	 * and swaps the toggle icon to match; weather mode needs both the argument and autoExpanded to
	 * be true, otherwise list mode is shown.
	 */
	void setExpanded(final boolean expanded) {
		if (expanded && autoExpanded) {
			findViewById(ViewIds.eventsTitle).setVisibility(View.GONE);
			findViewById(ViewIds.weatherTitle).setVisibility(View.VISIBLE);
			findViewById(ViewIds.eventsList).setVisibility(View.GONE);
			findViewById(ViewIds.contactEventsTitle).setVisibility(View.GONE);
			findViewById(ViewIds.contactEventsList).setVisibility(View.GONE);
			findViewById(ViewIds.weatherList).setVisibility(View.VISIBLE);
			try {
				((ImageButton) findViewById(ViewIds.toggleButton)).setImageResource(ResourceIds.weatherModeIcon);
			} catch (Exception e) {
				new StringBuilder("initListener(): ").append(e.getMessage());
			}
		} else {
			findViewById(ViewIds.eventsTitle).setVisibility(View.VISIBLE);
			findViewById(ViewIds.weatherTitle).setVisibility(View.GONE);
			findViewById(ViewIds.eventsList).setVisibility(View.VISIBLE);
			findViewById(ViewIds.contactEventsTitle).setVisibility(View.VISIBLE);
			findViewById(ViewIds.contactEventsList).setVisibility(View.VISIBLE);
			findViewById(ViewIds.weatherList).setVisibility(View.GONE);
			((ImageButton) findViewById(ViewIds.toggleButton)).setImageResource(ResourceIds.eventModeIcon);
		}
		// With both lists off there is nothing to toggle to, so the button is hidden whichever
		// branch ran.
		if (!showEvents && !showContactEvents)
			findViewById(ViewIds.toggleButton).setVisibility(View.GONE);
		findViewById(ViewIds.header).setBackgroundColor(PersonalCalendarMain.mainColor);
	}

	/**
	 * Returns true when at least one shown list received entries: the events branch sets the
	 * result, and the contact branch can only raise it to true, never lower it.
	 */
	public final boolean refresh(final Activity context, final CalendarStore eventLoader) {
		boolean returnValue = false;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// When the drawer is turned off only its visibility changes; lists, weather and flags keep
		// their previous state.
		if (!preferences.getBoolean("fastView_active", true)) {
			setVisibility(View.GONE);
		} else {
			setVisibility(View.VISIBLE);
			showEvents = preferences.getBoolean("fastView_showEvents", true);
			showContactEvents = preferences.getBoolean("fastView_showContactEvents", true);
			Calendar today = Calendar.getInstance(Locale.getDefault());
			// Truncates the current time to local midnight; both HOUR and HOUR_OF_DAY are cleared
			// so the 12-hour and 24-hour fields agree.
			today.set(Calendar.AM_PM, 0);
			today.set(Calendar.HOUR, 0);
			today.set(Calendar.HOUR_OF_DAY, 0);
			today.set(Calendar.MINUTE, 0);
			today.set(Calendar.SECOND, 0);
			today.set(Calendar.MILLISECOND, 0);
			TextView eventTitleView = (TextView) findViewById(ViewIds.eventsTitle);
			TextView contactEventTitleView = (TextView) findViewById(ViewIds.contactEventsTitle);
			TextView monthView = (TextView) findViewById(ViewIds.month);
			TextView dayOfWeekView = (TextView) findViewById(ViewIds.dayOfWeek);
			TextView dayView = (TextView) findViewById(ViewIds.dayOfMonth);
			int textColor = ColorProfile.contrastTextColor(PersonalCalendarMain.mainColor);

			dayView.setText(String.valueOf(today.get(Calendar.DAY_OF_MONTH)));
			dayView.setTextColor(textColor);
			dayOfWeekView.setText(new SimpleDateFormat("EE").format(today.getTime()));
			dayOfWeekView.setTextColor(textColor);
			monthView.setText(new SimpleDateFormat("MMMM").format(today.getTime()));
			monthView.setTextColor(textColor);

			if (showEvents) {
				eventTitleView.setVisibility(View.VISIBLE);
				ArrayList<CalendarEvent> eventsList;
				ListView listView = (ListView) findViewById(ViewIds.eventsList);
				EventListAdapter2 listAdapter = (EventListAdapter2) listView.getAdapter();
				TreeMap<Long, CalendarEvent> eventMap = CalendarView.getEventsForDay2(context, today, eventLoader, false, true);
				if (eventMap.size() > 0) {
					eventTitleView.setText(StringIds.eventsToday);
					eventsList = CalendarView.buildEventListData(context, eventMap, today, eventLoader, false, null);
					// The adapter is created once and reused afterwards, with its data swapped and
					// observers notified on later refreshes.
					if (listAdapter == null) {
						listAdapter = new EventListAdapter2(context, eventLoader, new ArrayList<CalendarEvent>(eventMap.values()), eventsList, true, ResourceIds.eventsListResource);
						listView.setAdapter(listAdapter);
					} else {
						listAdapter.setData(new ArrayList<CalendarEvent>(eventMap.values()), eventsList);
						listAdapter.notifyDataSetChanged();
					}
					// Replaced on every refresh so clicks resolve against the current event map.
					listView.setOnItemClickListener(
							new FastItemClickListener(this, eventMap, context)
							);
					returnValue = true;
				} else {
					// Empties an existing adapter so earlier entries don't linger; with no
					// adapter, fitListHeight sets the list height to 0.
					if (listAdapter != null) {
						listAdapter.items.clear();
						listAdapter.notifyDataSetChanged();
					}
					eventTitleView.setText(StringIds.noEventsToday);
					returnValue = false;
				}
				fitListHeight(listView);
			} else {
				eventTitleView.setVisibility(View.GONE);
			}

			if (showContactEvents) {
				contactEventTitleView.setVisibility(View.VISIBLE);
				// Days of contact events to look ahead: a preference of "14" gives 14, while one
				// that isn't an integer, such as "abc", leaves the default 7.
				int contactEventDuration = 7;
				try {
					contactEventDuration = Integer.valueOf(preferences.getString("fastView_durationContactEvents", "7"));
				} catch (Exception e) {}

				TreeMap<Long, CalendarEvent> localOnlyEvents = new TreeMap<Long, CalendarEvent>();
				// retry a few times if the event data is changed while being read
				for (int i = 3; i > 0; i--) {
					try {
						localOnlyEvents.clear();
						// The range starts one day (86400000 ms) after midnight, so today's events
						// are left out; up to three passes run, sleeping one second after a
						// ConcurrentModificationException and stopping if interrupted.
						for (Object eventList : eventLoader.getEventsInRange(today.getTimeInMillis() + 86400000L, (contactEventDuration))) {
							for (CalendarEvent event : (ArrayList<CalendarEvent>) eventList) {
								if (event.isLocalOnly()) {
									int z = 0;
									// Keys are start times and a clash bumps the key by one
									// millisecond, so two events starting at 1000 are stored under
									// 1000 and 1001 and both kept in start order.
									while (localOnlyEvents.containsKey(event.getStartMillis()+z))
										z++;
									localOnlyEvents.put(event.getStartMillis()+z, event);
								}
							}
						}
						break;
					} catch (ConcurrentModificationException e) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e1) {
							break;
						}
					}
				}
				final ListView contactEventListView = (ListView) findViewById(ViewIds.contactEventsList);
				EventListAdapter2 contactEventListAdapter = (EventListAdapter2) contactEventListView.getAdapter();
				if (localOnlyEvents.size() > 0) {
					contactEventTitleView.setText(StringIds.upcomingContactEvents);
					ArrayList<CalendarEvent> contactEventsList = CalendarView.buildEventListData(context, localOnlyEvents, today, eventLoader, true, null);
					if (contactEventListAdapter == null) {
						contactEventListAdapter = new EventListAdapter2(context, eventLoader, new ArrayList<CalendarEvent>(localOnlyEvents.values()), contactEventsList, true, ResourceIds.contactEventsListResource);
						contactEventListView.setAdapter(contactEventListAdapter);
					} else {
						contactEventListAdapter.setData(new ArrayList<CalendarEvent>(localOnlyEvents.values()), contactEventsList);
						contactEventListAdapter.notifyDataSetChanged();
					}
					returnValue = true;
				} else {
					if (contactEventListAdapter != null) {
						contactEventListAdapter.items.clear();
						contactEventListAdapter.notifyDataSetChanged();
					}
					// Puts the look-ahead length in place of " x" in the resource text, so with 7
					// days " x days" becomes " 7 days".
					contactEventTitleView.setText(context.getString(StringIds.noUpcomingContactEvents).replace(" x", " "+String.valueOf(contactEventDuration)));
				}
				fitListHeight(contactEventListView);
			} else {
				contactEventTitleView.setVisibility(View.GONE);
			}

			// Runs before setExpanded, so the toggle visibility updateWeather sets can still be
			// hidden by setExpanded when both lists are off.
			updateWeather(context);

			// With at least one list on, the drawer shows list mode; with none it marks itself
			// autoExpanded and shows the weather instead.
			if (showEvents || showContactEvents)
				setExpanded(false);
			else {
				autoExpanded = true;
				setExpanded(true);
			}
		}
		return returnValue;
	}

	/**
	 * Shows the forecast from PersonalCalendarMain.weatherToday when weather is enabled, otherwise
	 * hides the toggle button; the adapter is created only once a forecast exists, and without one
	 * the list stays as it was.
	 */
	public final void updateWeather(final Context context) {
		if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("default_showWeather", false)) {
			if (showEvents || showContactEvents)
				findViewById(ViewIds.toggleButton).setVisibility(View.VISIBLE);
			ListView gridView = (ListView) findViewById(ViewIds.weatherList);
			ForecastGridAdapter forecastGridAdapter = (ForecastGridAdapter) gridView.getAdapter();
			if (forecastGridAdapter == null && PersonalCalendarMain.weatherToday != null) {
				gridView.setAdapter(new ForecastGridAdapter(context, (ArrayList) PersonalCalendarMain.weatherToday.getItems()));
			} else if (PersonalCalendarMain.weatherToday != null) {
				forecastGridAdapter.setItems((ArrayList) PersonalCalendarMain.weatherToday.getItems());
				forecastGridAdapter.notifyDataSetChanged();
			}
			TextView weatherTitleView = (TextView) findViewById(ViewIds.weatherTitle);
			if (PersonalCalendarMain.weatherToday != null) {
				// The title shows the first forecast's condition description; any null along that
				// chain keeps the previous title.
				ForecastItem forecast = PersonalCalendarMain.weatherToday.getItem(0);
				if (forecast != null && forecast.details != null) {
					WeatherCondition condition = forecast.details.weather;
					if (condition != null)
						weatherTitleView.setText(condition.getDescription());
				}
			}
			ViewGroup.LayoutParams params = gridView.getLayoutParams();
			// The list gets a fixed share of screen height: half in landscape (1080 px gives 540)
			// and five eighths in portrait (1600 px gives 1000).
			if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// landscape
				params.height = (int) (context.getResources().getDisplayMetrics().heightPixels * 0.5f);
			} else {
				// portrait
				params.height = (int) (context.getResources().getDisplayMetrics().heightPixels * 5) / 8;
			}
			gridView.setLayoutParams(params);
			gridView.requestLayout();
		} else {
			findViewById(ViewIds.toggleButton).setVisibility(View.GONE);
		}
	}

	/**
	 * Sets a list's height to the sum of its row heights so it needn't scroll inside the drawer;
	 * no adapter means height 0.
	 */
	private static void fitListHeight(final ListView listView) {
		ListAdapter listAdapter = listView.getAdapter(); 
		if (listAdapter == null) {
			ViewGroup.LayoutParams params = listView.getLayoutParams();
			params.height = 0;
			listView.setLayoutParams(params);
			listView.requestLayout();
			return;
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		int totalHeight = 0;
		// At most the first seven rows are measured, each inflated fresh through a null
		// convertView and measured unconstrained; a row whose measuring throws still adds its last
		// measured height.
		for (int i = 0; i < Math.min(listAdapter.getCount(), 7); i++) {
			View listItem = listAdapter.getView(i, null, listView);
			try {
				listItem.measure(View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED));
			} catch (Exception e) {
				e.printStackTrace();
			}
			totalHeight += listItem.getMeasuredHeight();
		}
		// A divider is counted for every gap between measured rows: three rows of 100 px with 2 px
		// dividers give 300 + 2*2 = 304.
		params.height = totalHeight + (listView.getDividerHeight() * Math.max(Math.min(listAdapter.getCount(), 7) - 1, 0));
		listView.setLayoutParams(params);
		listView.requestLayout();
	}
}
