/*
 * Keeps an in-memory index of calendar events in sorted maps keyed by start, end and recurrence
 * time, answers day and range lookups on those maps, and writes edited events back to the calendar
 * content provider. The day lookups add the zone offset to a Calendar's millis before slicing, and
 * findMatchingEvent builds keys the same way, so map keys are treated as wall-clock millis. A save
 * runs through saveEventInternal, which prepares the event, hands it to writeEventToProvider and
 * then re-indexes it with assignRule or addToMaps. The static setBy helpers move a Calendar to the
 * next date that matches one recurrence rule part. The maps and eventCounts are plain collections
 * shared by the lookup and save paths, with no locking.
 */
package unnamed;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

public class CalendarStore
{
	public Context context;
	/**
	 * Filled lazily with the default zone on the first findMatchingEvent call.
	 */
	private TimeZone timeZone;
	
	// maps start-time to event-list
	TreeMap<Long, ArrayList<CalendarEvent>> eventsByStart = new TreeMap();
	TreeMap<Long, ArrayList<CalendarEvent>> endEvents = new TreeMap();
	TreeMap<Long, ArrayList<CalendarEvent>> recurringEvents = new TreeMap();
	
	HashMap calendarNames = new HashMap<Integer, String>();
	HashMap calendarColors = new HashMap<Integer, Integer>();
	HashMap calendarOwners = new HashMap<Integer, String>();
	HashMap calendarAccounts = new HashMap<Integer, String>();
	
	public static HashMap categories = null;
	HashMap categoryTotals = new HashMap<String, Integer>();

	public static boolean ready = false;
	public static int selectedIndex = -1;
	public int updateCount = 0;

	// event id of a split-off instance -> the recurring event it was taken from
	TreeMap<Integer, CalendarEvent> eventsByTime = new TreeMap();
	public static ArrayList<CalendarEvent> pendingEvents = new ArrayList();
	public HashMap<String, CalendarEvent> alarms = new HashMap();

	public HashMap<Integer, CalendarEvent> eventsByKey = new HashMap();
	/**
	 * Event id to event; getEvent reads it, and the provider write replaces the entry after each
	 * successful update or insert.
	 */
	HashMap<Integer, CalendarEvent> eventCounts = new HashMap();

	public AsyncTask loadTask = null;
	public AsyncTask saveTask = null;
	/**
	 * Non-leap month lengths; setByMonth asks the Calendar for February so that leap years are
	 * handled.
	 */
	private static final int[] daysInMonth = new int[] { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
	
	
	/**
	 * Moves cal forward to the next day whose weekday code appears in days, counting from
	 * tomorrow. When the count passes the week start named by dayName and position is above 1, it
	 * skips position-1 extra weeks. It then corrects for a DST change between the old and new
	 * time: leaving DST adds the savings (for example 3600000 ms), entering DST subtracts them, so
	 * the clock time stays the same.
	 */
	private void applyWeekdayOffset(Calendar cal, String days, int position, TimeZone tz, String dayName, boolean offsetAdded)
	{
		int offsetCorrection = 0;
		
		if (tz.inDaylightTime(cal.getTime()))
			offsetCorrection += tz.getDSTSavings();
		
		// The clone gets the zone, so the weekday is read in tz without changing the caller's
		// calendar zone.
		Calendar newCal = (Calendar)cal.clone();
		newCal.setTimeZone(tz);
		
		String[] weekDays = context.getResources().getStringArray(ResourceIds.weekdayCodes);
		int dow = 1;
		int firstDay = 2;
		int dayOfWeek = 1;
	
		// The week start defaults to 2 (Monday in Calendar numbering); dayName only overrides it
		// for the other six codes.
		if (dayName.equals("SU"))
			firstDay = 1;
		else if (dayName.equals("TU"))
			firstDay = 3;
		else if (dayName.equals("WE"))
			firstDay = 4;
		else if (dayName.equals("TH"))
			firstDay = 5;
		else if (dayName.equals("FR"))
			firstDay = 6;
		else if (dayName.equals("SA"))
			firstDay = 7;

		// Counting starts one day ahead, so dow is tomorrow's 1-based weekday, with 8 wrapped to
		// Sunday (1).
		dow = newCal.get(Calendar.DAY_OF_WEEK) + 1;
		
		if (dow > 7)
			dow = 1;
		
		// Example: tomorrow is the week start and position is 2, so the count starts at 8, one
		// full week past tomorrow.
		if (dow == firstDay && position > 1)
			dayOfWeek = (position - 1) * 7 + 1;
		else
			dayOfWeek = 1;
				
		// weekDays is indexed with Calendar's Sunday-first numbering minus one; the c<7 bound
		// stops the loop after a week even if no code in days matches.
		for (int c=0; !days.contains(weekDays[dow-1]) && c<7; c++)
		{
			dayOfWeek++;
			dow++;
			
			if (dow > 7)
				dow = 1;

			if (dow == firstDay && position > 1)
				dayOfWeek += (position - 1) * 7;
		}
		
		if (dayOfWeek > 0)
			cal.add(Calendar.DAY_OF_YEAR, dayOfWeek);

		if (tz.inDaylightTime(cal.getTime()))
			offsetCorrection -= tz.getDSTSavings();
		
		if (offsetCorrection != 0)
			cal.add(Calendar.MILLISECOND, offsetCorrection);		
	}	
	
	/**
	 * Sets cal to the earliest listed BYMONTHDAY that lies between today, or tomorrow when
	 * offsetAdded is false, and the month end, and returns whether one was found. Example: day 10,
	 * list "5,15,20", offsetAdded false gives the candidates {15,20}, so cal becomes the 15th. The
	 * list "5" returns false and leaves cal unchanged, and an empty list skips the loop and also
	 * returns false.
	 */
	private static boolean setByMonthDay(Calendar cal, String days, boolean offsetAdded)
	{
		int thisDay = cal.get(Calendar.DAY_OF_MONTH);
		int monthDays = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		Integer dayToTry = 0;

		TreeSet<Integer> validDays = new TreeSet();
		
		int pos = days.indexOf(",");
		
		if (pos < 0)
		{
			pos = days.length();			
		}

		while (pos > 0)
		{
			try
			{
				dayToTry = Integer.valueOf(days.substring(0, pos));
			}
			catch (NumberFormatException nfe)
			{
				// A non-numeric entry is replaced by today's date and the rest of the list is
				// dropped, so the loop ends after this entry.
				dayToTry = cal.get(Calendar.DAY_OF_MONTH);
				days = "";
			}
							
			if (days.length() > pos)
				days = days.substring(pos + 1);
			else
				days = "";
			
			if (dayToTry < 0)
			{
				dayToTry--;
				dayToTry = monthDays - dayToTry;
			}

			if (dayToTry >= (thisDay + (offsetAdded ? 0 : 1)) && dayToTry <= monthDays)
				validDays.add(dayToTry);
			
			pos = days.indexOf(",");
			
			if (pos < 0)
				pos = days.length();
		}
		
		if (validDays.size() > 0)
		{
			cal.set(Calendar.DAY_OF_MONTH, validDays.first());
			return true;
		}
		
		return false;
	}
	
	/**
	 * Sets cal to the next date in this month that matches a BYDAY list such as "MO,WE", "2MO" or
	 * "-1FR". With a non-zero offset it first collects every matching date and picks the offset-th
	 * one, counting from the front for positive values and from the back for negative ones.
	 * Returns false when no date qualifies; cal is then left on the month's last day, because the
	 * tables below move it.
	 */
	private static boolean setByDay(Calendar cal, String days, int offset, boolean offsetAdded)
	{
		int nextDay = 99;
		int thisDay = cal.get(Calendar.DAY_OF_MONTH);
		int monthDays = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		boolean useOffset = (offset != 0);
		
		TreeSet<Integer> validDays = null;
		
		if (useOffset)
			validDays = new TreeSet<Integer>(); 				
		
		Integer[] firstDays = new Integer[7];
		Integer[] lastDays = new Integer[7];
		cal.set(Calendar.DAY_OF_MONTH, 1);

		// firstDays[w] is the first date in the month on weekday w (Sunday is 0). Example: a month
		// starting on Wednesday gives firstDays[3]=1 and firstDays[0]=5, so Sunday first falls on
		// the 5th.
		int firstDOW = cal.get(Calendar.DAY_OF_WEEK) - 1;			
		
		for (int c=1; c<=7; c++)
		{
			firstDays[firstDOW] = c;
			firstDOW = (firstDOW + 1) % 7;
		}

		cal.set(Calendar.DAY_OF_MONTH, monthDays);

		int lastDOW = cal.get(Calendar.DAY_OF_WEEK) - 1;

		// lastDays[w] walks backward from the last date. Example: a 30-day month ending on Friday
		// gives lastDays[5]=30 and lastDays[6]=24, so "-1FR" is the 30th and "-2FR" is the 23rd.
		for (int c=0; c<7; c++)
		{
			lastDays[lastDOW] = monthDays - c;			
			lastDOW = (lastDOW + 6) % 7;
		}

		int newDay;
		boolean lastDone = false;

		String dayName;				
		int week;

		int dayOfWeek;

		// BYDAY=SU,MO,TU,WE,TH,FR,SA
		while (!lastDone)
		{
			if (days.startsWith("-"))
			{
				// Only a single-digit negative prefix is read, as exactly two characters such as
				// "-1".
				week = Integer.parseInt(days.substring(0, 2));
				days = days.substring(2);
			}
			else
			{
				week = 1;

				if (days.startsWith("+"))
					days = days.substring(1);

				if (!useOffset)
				{
					try
					{
						week = Integer.parseInt(days.substring(0, 1));
						days = days.substring(1);
					}
					catch (NumberFormatException nfe)
					{
					}
				}
				else
				{
					// If the entry has a leading digit, offset mode is switched off for this and
					// all later entries.
					try
					{
						// number is removed but not used
						week = Integer.parseInt(days.substring(0, 1));
						days = days.substring(1);

						useOffset = false;
						offset = 0;
					}
					catch (NumberFormatException nfe)
					{
					}

					week = offset > 0 ? 1 : -1;
				}
			}

			dayName = days.substring(0, 2);
			days = days.substring(2);

			// Drops the comma after the two-letter code; when nothing is left, this was the last
			// entry.
			if (days.length() > 0)
			{
				days = days.substring(1);
			}
			else
			{
				lastDone = true;
			}				

			dayOfWeek = -1;

			if (dayName.equals("SU"))
				dayOfWeek = 0;					
			else if (dayName.equals("MO"))
				dayOfWeek = 1;
			else if (dayName.equals("TU"))
				dayOfWeek = 2;
			else if (dayName.equals("WE"))
				dayOfWeek = 3;
			else if (dayName.equals("TH"))
				dayOfWeek = 4;
			else if (dayName.equals("FR"))
				dayOfWeek = 5;
			else if (dayName.equals("SA"))
				dayOfWeek = 6;
			else
			{
				String message = "invalid BYDAY-string: " + dayName + " (" + days + ")";
			}				

			if (dayOfWeek >= 0)
			{
				// Example: firstDays[1]=6 and "2MO" give 6+7=13; a negative week counts back from
				// lastDays in the same way.
				if (week > 0)
					newDay = firstDays[dayOfWeek] + ((week - 1) * 7);
				else
					newDay = lastDays[dayOfWeek] + ((week + 1) * 7);

				if (useOffset)
				{
					validDays.add(newDay);
					// In offset mode every matched date is kept and the choice is made after the
					// loop, so the "after today" filter below is skipped here.
					continue;
				}
				
				if (newDay >= thisDay + (offsetAdded ? 0 : 1) && newDay < nextDay)
				{
					nextDay = newDay;
				}
			}
		} // end while
		
		if (useOffset)
		{
			Object[] vdays = validDays.toArray();
				
			if (offset > 0)
			{
				if (vdays.length >= offset)
					nextDay = (Integer)vdays[offset - 1];			
			}
			else
			{
				if (vdays.length >= -offset)
					nextDay = (Integer)vdays[vdays.length + offset + 1 - 1];
			}
		}
		
		// 99 means no candidate was found; the offset-mode pick is checked against today here as
		// well.
		if (nextDay != 99 && nextDay >= (thisDay + (offsetAdded ? 0 : 1)))
		{
			cal.set(Calendar.DAY_OF_MONTH, nextDay);
			return true;
		}
			
		return false;
	}

	/**
	 * For each BYMONTH value from the current month onward, sets cal into that month, collects the
	 * millis of every listed day that qualifies, and finally moves cal to the earliest one. Unlike
	 * setByMonthDay, a non-numeric day entry throws NumberFormatException out of this method. On
	 * false, cal is left in the last month it was set to.
	 */
	private static boolean setByMonth(Calendar cal, ArrayList<Integer> months, String days, boolean offsetAdded)
	{
		TreeSet<Long> validTimes = new TreeSet();
	
		int thisMonth = cal.get(Calendar.MONTH) + 1;
		int thisDay = cal.get(Calendar.DAY_OF_MONTH);

		for (Integer month : months)
		{
			if (month < 0)
			{
				month--;
				month = 12 - month;
			}			
		
			if (month >= thisMonth)
			{
				if (month <= 12)
				{
					cal.set(Calendar.MONTH, month - 1);
					cal.set(Calendar.DAY_OF_MONTH, 1);
					
					int monthDays;
					
					if (month == 2)
						monthDays = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
					else
						monthDays = daysInMonth[month - 1];
				
					Integer dayToTry = 0;

					int pos = days.indexOf(",");
					String commaDays = days;
					
					if (pos < 0)
					{
						pos = days.length();			
					}

					while (pos > 0)
					{
						dayToTry = Integer.valueOf(commaDays.substring(0, pos));
						
						if (commaDays.length() > pos)
							commaDays = commaDays.substring(pos + 1);
						else
							commaDays = "";
						
						if (dayToTry < 0)
						{
							dayToTry--;
							dayToTry = monthDays - dayToTry;
						}

						// Day 29 is also accepted for a February that has 28 days.
						if (dayToTry >= (thisDay + (offsetAdded ? 0 : 1)) && (dayToTry <= monthDays || ((dayToTry == 29) && (month == 2) && monthDays == 28)))
						{
							// set to the day-of-month and collect the resulting time
							cal.set(Calendar.DAY_OF_MONTH, dayToTry);
							validTimes.add(cal.getTimeInMillis());
						}
						
						pos = commaDays.indexOf(",");
						
						if (pos < 0)
							pos = commaDays.length();
					}
					
					// From the second processed month on, thisDay itself is accepted as a day,
					// because the +1 for "after today" is no longer added.
					offsetAdded = true;
				}
			}
		}
		
		if (validTimes.size() > 0)
		{
			cal.setTimeInMillis(validTimes.first());
			return true;
		}
		
		return false;
	}
	
	public final CalendarEvent getEvent(int key)
	{
		// Looks up by event id; returns null for an unknown id.
		return eventCounts.get(key);
	}

	// return all events starting at exactly the given time
	public final Collection<ArrayList<CalendarEvent>> getEventsAt(long time)
	{
		// The half-open range [time, time+1) holds only the exact key, and the result is a live
		// view of the map.
		return eventsByStart.subMap(time, time + 1).values();
	}	

	public final Collection<ArrayList<CalendarEvent>> getEventsInRange(long time, int days)
	{
		// The clone detaches the result from later changes to eventsByStart; the long multiplier
		// keeps the span from overflowing int, for example 7 days gives 604800000 ms.
		return ((TreeMap<Long, ArrayList<CalendarEvent>>)eventsByStart.clone()).subMap(time, time + (days * 86400000L)).values();
	}

	// return all events starting on the given day
	public final Collection<ArrayList<CalendarEvent>> getEventsOnDay(Calendar c)
	{
		long startRange = c.getTimeInMillis();
		TimeZone tz = c.getTimeZone();
		int offset = tz.getOffset(c.getTimeInMillis());

		startRange += offset;

		// add 24 hours to get end of range
		long endRange = startRange + (24 * 60 * 60 * 1000);

		return eventsByStart.subMap(startRange, endRange).values();
	}

    // return all events starting on the given day
    public final Collection<ArrayList<CalendarEvent>> getEventsOnDayShifted(Calendar c)
    {
        long startRange = c.getTimeInMillis();
        TimeZone tz = c.getTimeZone();
        int offset = tz.getOffset(c.getTimeInMillis());

        startRange += offset;

        // A Calendar at 01:00 moves the start back to 00:00 and one at 23:00 moves it forward to
        // the next 00:00; other non-zero hours also move one hour later, and 00:00 is left
        // unchanged.
        if (c.get(Calendar.HOUR_OF_DAY) == 1)
        {
            startRange -= 3600000;
        }
        else if (c.get(Calendar.HOUR_OF_DAY) != 0)
        {
            startRange += 3600000;
        }

        // add 24 hours to get end of range
        long endRange = startRange + (24 * 60 * 60 * 1000);
        return eventsByStart.subMap(startRange, endRange).values();
    }



	public final Collection<ArrayList<CalendarEvent>> getEventsOnDaySafe(Calendar c)
	{
		long startRange = c.getTimeInMillis();
		int offset = c.getTimeZone().getOffset(c.getTimeInMillis());
		startRange += offset;
		
		// add 24 hours to get end of range
		long endRange = startRange + (24 * 60 * 60 * 1000);
		
		Collection<ArrayList<CalendarEvent>> evs;
		
		try
		{
			// Only one retry is made; a second ConcurrentModificationException propagates to the
			// caller.
			evs = ((TreeMap<Long, ArrayList<CalendarEvent>>)eventsByStart.clone()).subMap(startRange, endRange).values();
		}
		catch (ConcurrentModificationException cme)
		{
			// the map may be modified by another thread while it is copied, so copy it once more
			evs = ((TreeMap<Long, ArrayList<CalendarEvent>>)eventsByStart.clone()).subMap(startRange, endRange).values();
		}			
			
		return evs;
	}

	public final Collection<ArrayList<CalendarEvent>> getEndEventsOnDay(Calendar c)
	{
		long startRange = c.getTimeInMillis();
		TimeZone tz = c.getTimeZone();
		int offset = tz.getOffset(c.getTimeInMillis());

		startRange += offset;

		// add 24 hours to get end of range
		long endRange = startRange + (24 * 60 * 60 * 1000);

		return endEvents.subMap(startRange, endRange).values();
	}

    public final Collection<ArrayList<CalendarEvent>> getEndEventsOnDayShifted(Calendar c)
    {
        long startRange = c.getTimeInMillis();
        TimeZone tz = c.getTimeZone();
        int offset = tz.getOffset(c.getTimeInMillis());

        startRange += offset;

        if (c.get(Calendar.HOUR_OF_DAY) == 1)
        {
            startRange -= 3600000;
        }
        else if (c.get(Calendar.HOUR_OF_DAY) != 0)
        {
            startRange += 3600000;
        }

        // add 24 hours to get end of range
        long endRange = startRange + (24 * 60 * 60 * 1000);
        return endEvents.subMap(startRange, endRange).values();
    }

	public final Collection<ArrayList<CalendarEvent>> getEndEventsOnDaySafe(Calendar c)
	{
		long startRange = c.getTimeInMillis();
		TimeZone tz = c.getTimeZone();
		int offset = tz.getOffset(c.getTimeInMillis());

		startRange += offset;

		// add 24 hours to get end of range
		long endRange = startRange + (24 * 60 * 60 * 1000);
		
		// Copies the map without the retry used in getEventsOnDaySafe, so the returned view does
		// not follow later changes.
		TreeMap ourEvents = (TreeMap<Long, ArrayList<CalendarEvent>>)endEvents.clone();
		
		Collection<ArrayList<CalendarEvent>> evs = ourEvents.subMap(startRange, endRange).values();
		
		return evs;
	}

	public final Collection<ArrayList<CalendarEvent>> getRecurringEventsOnDay(Calendar c)
	{
		long startRange = c.getTimeInMillis();
		TimeZone tz = c.getTimeZone();
		int offset = tz.getOffset(c.getTimeInMillis());

		startRange += offset;

		// add 24 hours to get end of range
		long endRange = startRange + (24 * 60 * 60 * 1000);

		return recurringEvents.subMap(startRange, endRange).values();
	}

    public final Collection<ArrayList<CalendarEvent>> getRecurringEventsOnDayShifted(Calendar c)
    {
        long startRange = c.getTimeInMillis();
        TimeZone tz = c.getTimeZone();
        int offset = tz.getOffset(c.getTimeInMillis());

        startRange += offset;

        if (c.get(Calendar.HOUR_OF_DAY) == 1)
        {
            startRange -= 3600000;
        }
        else if (c.get(Calendar.HOUR_OF_DAY) != 0)
        {
            startRange += 3600000;
        }

        // add 24 hours to get end of range
        long endRange = startRange + (24 * 60 * 60 * 1000);
        return recurringEvents.subMap(startRange, endRange).values();
    }
	
	/**
	 * Finds the stored instance with the same eventId. It looks first under the start calendar's
	 * millis plus the zone offset, then under startMillis plus the offset, and returns null when
	 * neither list has a match. All-day events use an offset of 0, so their keys are raw millis.
	 */
	public final CalendarEvent findMatchingEvent(CalendarEvent ek)
	{
		long offset = 0;		
		if (timeZone == null)
			timeZone = TimeZone.getDefault();
		
		if (!ek.allDay)
			offset = timeZone.getOffset(ek.startMillis);

		long key = ek.getStartCalendar().getTimeInMillis() + offset;
		boolean close = false;
		ArrayList<CalendarEvent> ekList = eventsByStart.get(key);
		CalendarEvent foundEvent = null;
			
		if (ekList != null)
		{
			for (CalendarEvent ek2 : ekList)
			{
				if (!close)
				{					
					if (ek2.eventId == ek.eventId)
					{
						foundEvent = ek2;
						close = true;
					}						
				}
			}
		}

		if (!close)
		{
			ekList = eventsByStart.get(offset + ek.startMillis);

			if (ekList != null)
			{
				for (CalendarEvent ek2 : ekList)
				{
					if (!close)
					{					
						if (ek2.eventId == ek.eventId)
						{
							foundEvent = ek2;
							close = true;
						}						
					}
				}
			}
		}
		
		if (close)
			return foundEvent;
		else
			return null;
	}

	/**
	 * Moves an event to the given day.
	 */
	public final void moveEventToDay(CalendarEvent ek, Calendar cal)
	{
		// The clone leaves ek unchanged. Only the date is replaced, so the clock time and the
		// length stay: a 10:00–11:30 event still lasts 5400000 ms after the move.
		CalendarEvent currentEvent = (CalendarEvent)ek.clone();

		Calendar startTime = currentEvent.getStartCalendar();
		startTime.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		currentEvent.startMillis = startTime.getTimeInMillis();
		currentEvent.endMillis = ek.endMillis - ek.startMillis + currentEvent.startMillis;
		currentEvent.getEndCalendar().setTimeInMillis(currentEvent.endMillis);

		// saveImmediately=true makes the pre-14 provider path insert a new row instead of updating
		// the row with this id.
		saveEventInternal(currentEvent, -1, true);
	}

	public final int saveEventNow(CalendarEvent ek)
	{
		return saveEventInternal(ek, -1, true);
	}

	public final int saveEvent(CalendarEvent ek, int selectedRepeatMode)
	{
		return saveEventInternal(ek, selectedRepeatMode, false);
	}

	/* selectedRepeatMode
	 * 		0	...	this event will be split up from a recurring event
	 * 		2	...	recurrence exception dates are not written
	 *
	*/
	private int saveEventInternal(CalendarEvent currentEvent, int selectedRepeatMode, boolean saveImmediately)
	{
		int newEventId = -1;
		CalendarEvent origEvent = null;

		if (!currentEvent.visible)
			return newEventId;
		
		TreeMap[] maps = new TreeMap[] {eventsByStart, recurringEvents, endEvents };
		HashMap[] hashmaps = new HashMap[] {calendarNames, calendarColors, calendarOwners, calendarAccounts };

		if (selectedRepeatMode == 0)
		{
			// a copy of the instance is written, the original event is kept
			CalendarEvent splitEvent = (CalendarEvent)currentEvent.clone();
			splitEvent.getStartCalendar().setTime(currentEvent.getStartCalendar().getTime());
			splitEvent.getEndCalendar().setTime(currentEvent.getEndCalendar().getTime());

			// The recurring original, looked up by id, gets this instance's start added through
			// addRecurrenceDate.
			CalendarEvent oldEvent = eventCounts.get(splitEvent.eventId);

			if (oldEvent != null)
				oldEvent.addRecurrenceDate(currentEvent.startMillis, 1);

			splitEvent.setSelected(false);
			splitEvent.selectionChanged = false;
			splitEvent.rrule = "";
			splitEvent.duration = "";
			splitEvent.recurrenceCalendar = null;
			splitEvent.repeatCount = 0;

			// lastModified and rawStart carry the instance start and the series url, which the
			// provider write sends as originalInstanceTime and originalEvent.
			splitEvent.lastModified = currentEvent.startMillis;
			splitEvent.rawStart = currentEvent.url;

			origEvent = currentEvent;
			currentEvent = splitEvent;
		}
		else if (saveImmediately)
		{
			currentEvent.startMillis = currentEvent.getStartCalendar().getTimeInMillis();
			currentEvent.endMillis = currentEvent.getEndCalendar().getTimeInMillis();
		}
		else
		{
			// An event whose selection was just removed is passed to editEvent with mode 1 and
			// then loses all its recurrence fields.
			if (currentEvent.selectionChanged && !currentEvent.getSelected())
			{
				editEvent(currentEvent, 1);
				currentEvent.rrule = "";
				currentEvent.duration = "";							
				currentEvent.recurrenceCalendar = null;
				currentEvent.repeatCount = 0;
			}
		}

		if (currentEvent.getSelected())
		{
			// move a weekly event whose start day is not part of BYDAY to the first day listed there
			if (currentEvent.frequency != null && currentEvent.frequency.equals("WEEKLY") &&
					currentEvent.byDay != null && currentEvent.byDay.length() > 0)
			{
				String[] days = context.getResources().getStringArray(ResourceIds.weekdayCodes);
				int currentDay = currentEvent.getStartCalendar().get(Calendar.DAY_OF_WEEK) - 1;
				String dailyBasedOnWeek = days[currentDay];

				if (!currentEvent.byDay.contains(dailyBasedOnWeek))
				{
					String newDay = currentEvent.byDay.substring(0, 2);
					boolean found = false;
					int c = 0;
					int daysToAdd;

					while (c < 7 && !found)
					{
						if (newDay.equals(days[c]))
							found = true;
						else
							c++;
					}

					// Example: a start at index 3 and a first BYDAY code at index 1 give 1-3=-2,
					// plus 7 makes 5 days forward. A code that is not found leaves c=7 and moves
					// the event 7-currentDay days.
					daysToAdd = c - currentDay;

					if (daysToAdd < 0)
						daysToAdd += 7;

					currentEvent.getStartCalendar().add(Calendar.DATE, daysToAdd);
					currentEvent.getEndCalendar().add(Calendar.DATE, daysToAdd);
				}
			}
		
			// Refreshed after any shift, so the derived duration matches the new start and end.
			currentEvent.startMillis = currentEvent.getStartCalendar().getTimeInMillis();
			currentEvent.endMillis = currentEvent.getEndCalendar().getTimeInMillis();

			// derive the duration from start and end
			if (currentEvent.endMillis != 0)
				currentEvent.duration = CalendarEvent.toIcalDuration(currentEvent.startMillis, currentEvent.endMillis, currentEvent.allDay);					
		}
		else
		{
			currentEvent.startMillis = currentEvent.getStartCalendar().getTimeInMillis();
			currentEvent.endMillis = currentEvent.getEndCalendar().getTimeInMillis();
		}
		
		if (currentEvent.attendeesChanged)
		{
            ArrayList<Attendee2> attendees = queryAttendees(context, currentEvent.eventId, currentEvent.calendar.accountType, false);

            Attendee2 attendee = null;
            boolean found = false;

            // A single attendee is used as is. With several, the first is the default, one with
            // role 1 replaces it, and one whose email equals the calendar's accountName wins and
            // ends the search.
            if (attendees.size() == 1)
            {
                attendee = attendees.get(0);
            }
            else if (attendees.isEmpty())
            {
                // if none, then no match
            }
            else if (attendees.size() > 1)
            {
                attendee = attendees.get(0);

                for (Attendee2 a : attendees)
                {
                    if (found == false)
                    {
                        if (a.role == 1)
                            attendee = a;

                        // prefer the attendee matching the calendar account
                        if (a.email != null && a.email.equals(currentEvent.calendar.accountName))
                        {
                            attendee = a;
                            found = true;
                        }
                    }
                }
            }

            if (attendee != null)
			{
                attendee.status = currentEvent.getResponseStatus();
				updateAttendee(attendee, currentEvent, false);
            }
		}
		
		// On failure a toast is shown, but the original fields and the maps below are still
		// updated.
		newEventId = writeEventToProvider(currentEvent, selectedRepeatMode, saveImmediately);

		if (newEventId < 0)
			Toast.makeText(context, "Error writing event!", Toast.LENGTH_LONG).show();

		currentEvent.attendeesChanged = false;

		if (selectedRepeatMode == 0)
		{
			// Links the new split-off id to the recurring event it came from.
			eventsByTime.put(currentEvent.eventId, origEvent);
		}

		// Snapshot of the saved start, end and all-day flag.
		currentEvent.originalStart = currentEvent.startMillis;
		currentEvent.originalEnd = currentEvent.endMillis;
		currentEvent.originalAllDay = currentEvent.allDay;
			
		// Recurring events go through assignRule, which gets the maps, eventCounts, the calendar
		// lookups and categoryTotals; single events are added with addToMaps.
		if (currentEvent.rrule != null && currentEvent.rrule.length() > 0)
		{
			assignRule(currentEvent, false, true, maps, eventCounts, hashmaps, categoryTotals);
		}
		else
		{					
			addToMaps(currentEvent, maps);
		}

		return newEventId;
	}

	/**
	 * Writes the given event to the calendar provider.
	 *
	 * @return The event ID of the updated or added event or -1 if saving failed.
	 */
	private int writeEventToProvider(CalendarEvent currentEvent, int selectedRepeatMode, boolean saveImmediately)
	{
		int newEventId = -1;

		if(Build.VERSION.SDK_INT >= 14)
		{
			newEventId = writeEvent(currentEvent, selectedRepeatMode, saveImmediately);
			return newEventId;
		}

		if (currentEvent.calendarChanged)
		{
			editEvent(currentEvent, -1);
			saveImmediately = true;
		}

		ContentValues cs = new ContentValues();
		cs.put("calendar_id", currentEvent.calendar.id);
		String eventTitle;
		String eventNotes;
		String eventLocation;

		if (currentEvent.getMarkedDone())
		{
			// check if event needs encryption
			String encryptionKey = currentEvent.calendar.getEncryptionKey();

			eventTitle = currentEvent.title;
			eventNotes = currentEvent.getDescription();
			eventLocation = currentEvent.getLocation();

			// The key is only used when it is non-null and non-empty; otherwise the plain text is
			// written.
			if (encryptionKey != null && encryptionKey.length() > 0)
			{
				eventTitle = encryptText(eventTitle, encryptionKey);
				eventNotes = encryptText(eventNotes, encryptionKey);
				eventLocation = encryptText(eventLocation, encryptionKey);
			}

			cs.put("title", eventTitle);
			cs.put("description", eventNotes);
			cs.put("eventLocation", eventLocation);
		}
		else
		{
			cs.put("title", currentEvent.title);
			cs.put("description", currentEvent.getDescription());
			cs.put("eventLocation", currentEvent.getLocation());
		}

		if (currentEvent.localOnly)
		{
			if (currentEvent.repeatKind == 1)
			{
				newEventId = saveTask(currentEvent, saveImmediately);
				return newEventId;
			}
			else if (currentEvent.repeatKind == 2)
			{
				newEventId = GoogleTaskStore.saveGoogleTask(context, currentEvent, saveImmediately);
				markChanged();
				return newEventId;
			}
			else if (currentEvent.repeatKind == 3)
			{
				newEventId = OpenTaskStore.saveOpenTask(context, currentEvent, saveImmediately);
				markChanged();
				return newEventId;
			}
			else
			{
				// Only this localOnly branch derives dtstart from endMillis instead of
				// startMillis.
				cs.put("dtstart", currentEvent.endMillis - (24*60*60));
			}
		}
		else
		{
			cs.put("dtstart", currentEvent.startMillis);
		}

		// Selected events write no dtend, and the duration below is used instead.
		cs.put("dtend", currentEvent.getSelected() ? null : currentEvent.endMillis);
		cs.put("allDay", currentEvent.allDay ? 1 : 0);

		cs.put("eventTimezone", currentEvent.getTimeZoneId());

		cs.put("rrule", currentEvent.rrule);
		cs.put("duration", (currentEvent.duration != null && currentEvent.duration.length() > 0) ? currentEvent.duration : null);

		if (currentEvent.classificationChanged)
			cs.put("eventStatus", currentEvent.getClassification());

		if (currentEvent.alarmsChanged)
			cs.put("hasAttendeeData", currentEvent.getHasAttendeeData());

		cs.put("hasAlarm", currentEvent.hasAlarmList() ? 1 : 0);

		boolean doIt = currentEvent.hidden;

		cs.put("transparency", currentEvent.getVisibility());

		cs.put("visibility", currentEvent.responseStatus);

		cs.put("organizer", currentEvent.calendarKey);

		cs.put("hasExtendedProperties", currentEvent.needsSync(saveImmediately));

		// Mode 0 writes the exception linkage (originalEvent, originalInstanceTime) and forces the
		// insert branch; mode 2 leaves out exdate.
		if (selectedRepeatMode == 0)
		{
			cs.put("originalEvent", currentEvent.url);
			cs.put("originalInstanceTime", currentEvent.lastModified);
			cs.put("originalAllDay", currentEvent.originalAllDay);
			cs.put("lastDate", currentEvent.endMillis);
			saveImmediately = true;
		}
		else if (selectedRepeatMode != 2)
		{
			if (currentEvent.hasRecurrenceDates())
				cs.put("exdate", currentEvent.getRecurrenceDatesString());
		}

		// Update path: it succeeds only when exactly one row changed. The stored copy's recurrence
		// dates are carried over before eventCounts is replaced. Sticky events have all their
		// reminder rows deleted and written again. Exceptions are swallowed, and the id already
		// set is kept.
		if (!saveImmediately)
		{
			Uri eventUri;
			newEventId = -1;

			try
			{
				eventUri = ContentUris.withAppendedId(Uri.parse(getCalendarUri() + "/events"), currentEvent.eventId);
				int updatedRows = context.getContentResolver().update(eventUri , cs, null, null);

				if (updatedRows == 1)
					newEventId = currentEvent.eventId;
				else
					newEventId = -1;

				currentEvent.copyRecurrenceDates(eventCounts.get(Integer.valueOf(currentEvent.eventId)));
				eventCounts.put(currentEvent.eventId, currentEvent);
				markChanged();
				saveExtendedProperties(currentEvent);

				if (currentEvent.sticky)
				{
					try
					{
						Uri remUri = Uri.parse(getCalendarUri() + "/reminders");

						context.getContentResolver().delete(remUri, "event_id=" + currentEvent.eventId, null);
					}
					catch (Exception e)
					{
						e.toString();
					}

					writeReminders(currentEvent);
				}
			}
			catch (Exception ex)
			{
				ex.toString();
			}
		}
		else
		{
			try
			{
				// Insert path: the new id is parsed from the returned Uri's last path segment.
				// Extended properties and reminders are written even when the insert failed and -1
				// is returned.
				Uri URI = Uri.parse(getCalendarUri() + "/events");

				Uri newUri = context.getContentResolver().insert(URI, cs);
				currentEvent.eventId = Integer.valueOf(newUri.getLastPathSegment());
				eventCounts.put(currentEvent.eventId, currentEvent);
				markChanged();
				newEventId = currentEvent.eventId;
			}
			catch (Exception e)
			{
				e.toString();
				newEventId = -1;
			}

			saveExtendedProperties(currentEvent);

			writeReminders(currentEvent);
		}

		cs.clear();

		return newEventId;
	}
}
