/*
 * Expands recurring calendar events into single occurrences for the range set by startCalendar and
 * endCalendar. assignRule reads the event's RRULE string once, then runs a daily, weekly, monthly
 * or yearly walk chosen by FREQ. Each walk clones the event for every date the base event does not
 * already hold and passes the clone to addToMaps. eventFrequencies is bookkeeping keyed by event
 * id and shared across calls: indexes 1 and 3 hold where a walk stopped and the event to resume
 * from, and indexes 0 and 2 hold the earliest start already covered and its event. Later calls can
 * use these to extend the range forward, or backward with readSingle.
 */
package unnamed;
import android.content.Context;
import de.meldaza.personalcalendar.view.CalendarView;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Instance fields hold the state of one expansion run: the range, the context and the yearly
 * grouping sets. The static fields are shared by every instance.
 */
public class CalendarStore {

	public static boolean loaded;
	public static int selectedIndex = -1;
	public static boolean ready = false;
	public static HashMap eventCache = new HashMap<>();
	public static HashMap calendarIdMap;
	/**
	 * When true, assignRule also collects simple yearly rules into rulesByDate.
	 */
	public static boolean expandContacts;
	public static boolean loaded2;
	/**
	 * In the code shown, used only to read the weekday name array when a WEEKLY rule has no BYDAY.
	 */
	public Context context;
	/**
	 * Upper bound of the range. The daily and monthly walks stop before it, and the weekly and
	 * yearly walks copy it into cde.
	 */
	public Calendar endCalendar;
	/**
	 * Lower bound of the range. On a first run the weekly and yearly walks start their window from
	 * it.
	 */
	public Calendar startCalendar;
	// yearly rules grouped by "month.day"
	HashMap rulesByDate = new HashMap<>();
	// ids of events already added to rulesByDate
	HashSet groupedEventIds = new HashSet<>();
	public boolean cancelled = false;

	/**
	 * eventMaps, baseEvents, rruleUpdate and eventFrequencies (at least four maps) must be
	 * non-null. A clone is produced only when baseEvents holds the event id. rruleUpdate maps an
	 * event url to a value; when that value matches, one occurrence is counted but not produced,
	 * and the entry is removed. With updateExisting false the rule is parsed fresh, and a DAILY or
	 * WEEKLY id already in eventFrequencies[1] returns at once.
	 */
	public final void assignRule(CalendarEvent event, boolean updateExisting,
			boolean readSingle, TreeMap[] eventMaps, HashMap baseEvents,
			HashMap[] eventFrequencies, HashMap rruleUpdate) {

		new StringBuilder("assign rule for event: id=").append(event.eventId).append(" sync_id=").append(event.url)
				.append(" dtstart=").append(event.startMillis).append(" dtend=").append(event.endMillis).append(" allDay=")
				.append(String.valueOf(event.allDay)).append(" duration=").append(event.duration).append(" rrule=").append(event.rrule);

		// fill rule information
		if (event.rrule != null && event.rrule.length() > 0) {

			// parse the rrule string
			if (!updateExisting) {

				// An event with a rule is marked selected here, and one without a rule is
				// deselected in the final else branch.
				event.setSelected(true);
				event.selectionChanged = false;

				// Splits the rule on ';' and matches each part by its prefix. For example,
				// "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO" sets frequency "WEEKLY", interval 2 and byDay
				// "MO". Numeric parts go through Integer parsing, which throws on text that is not
				// a number.
				String s = event.rrule;
				while (s.length() > 0) {
					String part;
					int p = s.indexOf(";", 0);
					if (p == -1) {
						part = s;
						s = "";
					}
					else {
						part = s.substring(0, p);
						s = s.substring(p + 1);
					}
					if (part.startsWith("FREQ="))
						event.frequency = part.substring(5);
					if (part.startsWith("INTERVAL=")) {
						event.interval = Integer.parseInt(part.substring(9));
						// Later code divides by the interval and steps by it, so 0 is raised to 1.
						if (event.interval == 0)
							event.interval = 1;
					}
					if (part.startsWith("BYDAY="))
						event.byDay = part.substring(6);
					if (part.startsWith("BYMONTHDAY="))
						event.byMonthDay = part.substring(11);
					if (part.startsWith("BYSETPOS="))
						event.bySetPos = Integer.valueOf(part.substring(9));
					if (part.startsWith("BYMONTH="))
						event.byMonth = part.substring(8);
					if (part.startsWith("BYHOUR="))
						event.byHour = Integer.parseInt(part.substring(7));
					if (part.startsWith("BYMINUTE="))
						event.byMinute = Integer.parseInt(part.substring(9));
					if (part.startsWith("WKST="))
						event.weekStart = part.substring(5);
					if (part.startsWith("UNTIL="))
						event.until = part.substring(6);
					if (part.startsWith("COUNT="))
						event.count = Integer.valueOf(part.substring(6));
				}
			}

			// DAILY
			if (event.frequency.compareToIgnoreCase("DAILY") == 0) {

				// frequency must be non-null here. The four FREQ blocks are separate ifs, so a
				// value that matches none of them produces no occurrences.
				long originalStart = event.originalStart;
				long originalEnd = event.originalEnd;

				Calendar startDate = Calendar
				.getInstance(TimeZone.getTimeZone("UTC"));
				int remaining; // occurrence limit
				int occurrence; // current occurrence
				// If index 1 already holds the id, an earlier walk stopped there. Without
				// updateExisting nothing more is done.
				if (!eventFrequencies[1].containsKey(event.eventId)) {
					// first startup
					startDate.setTimeInMillis(event.startMillis);
					remaining = event.count;
					occurrence = 0;
				} else {
					if (!updateExisting) {
						return;
					}
					// continue where we stopped
					if (!readSingle) {
						// Resumes from the clone saved at the end of the previous walk, so
						// repeatCount and count carry on from there.
						event = (CalendarEvent) eventFrequencies[3]
								.get(event.eventId);
					}

					startDate.setTimeInMillis((Long) eventFrequencies[1]
							.get(event.eventId));
					occurrence = event.repeatCount;
					// For example, COUNT=10 with 4 occurrences already counted leaves remaining at
					// 6.
					remaining = event.count - occurrence;
					originalStart = event.originalStart; // keep original values for recurring events
					originalEnd = event.originalEnd;
				}

				// get time zone offset
				CalendarEvent dummyEvent = (CalendarEvent) baseEvents.get(event.eventId);
				// The id must be in baseEvents at this point. startUtc is the zone offset at the
				// base event's start and is used in the loop to keep the wall clock time.
				TimeZone zone = dummyEvent.getTimeZone2();
				int startUtc = zone.getOffset(dummyEvent.getStartCalendar().getTimeInMillis());

				long dur = CalendarEvent.parseDuration(event.duration);

				Date dend = event.parseUntil();
				GregorianCalendar cal2;

				if (dend != null) {
					cal2 = new GregorianCalendar(TimeZone
							.getTimeZone("UTC"));
					// For example, an UNTIL of exactly 3 * 86400000 ms becomes 4 * 86400000, so
					// occurrences on that day still pass the !after test. A time that is not at
					// midnight is used as it is.
					long time = dend.getTime();
					// an UNTIL at midnight includes that whole day
					cal2.setTimeInMillis((time % 86400000L == 0L ? 86400000L : 0L) + time);
				} else {
					cal2 = null;
				}

				CalendarEvent ruleChild = null;
				// A count of 0 means no limit, so remaining may go to zero or below without
				// stopping the loop. The loop stops at endCalendar or after the UNTIL bound.
				for (; startDate.before(endCalendar)
						&& (remaining > 0 || event.count == 0)
						&& (cal2 == null || !startDate.after(cal2)); remaining--) {

					int offset = zone.getOffset(startDate
							.getTimeInMillis());
					// Shifts the occurrence by the change in offset. For example, a start offset
					// of 3600000 and a current offset of 7200000 move millis back by one hour, so
					// the local time stays the same across DST.
					long millis = startDate.getTimeInMillis() + startUtc - offset;

					if (baseEvents.get(event.eventId) != null) {
						// check if occurrence does already exist
						if (!((CalendarEvent) baseEvents.get(event.eventId))
								.hasRecurrenceDate(millis)) {
							Long updated = (Long) rruleUpdate
									.get(event.url);

							// A matching rruleUpdate value, compared here with lastModified,
							// counts the occurrence without producing it. The entry is then
							// removed, so only the first match is skipped.
							if (updated != null && updated.longValue() == event.lastModified) {
								rruleUpdate.remove(event.url);
								occurrence++;
							} else {
								ruleChild = new CalendarEvent();
								// The clone replaces the new instance. Only the times and
								// repeatCount differ from the source event.
								ruleChild = (CalendarEvent) event.clone();
								ruleChild.startMillis = millis;
								ruleChild.endMillis = ruleChild.startMillis + dur;
								ruleChild.originalStart = originalStart;
								ruleChild.originalEnd = originalEnd;
								occurrence++;
								ruleChild.repeatCount = occurrence;

								addToMaps(ruleChild, eventMaps);
							}
						} else {
							occurrence++;
						}
					}

					// Steps by interval whole days in UTC. The offset correction above makes up
					// for DST.
					startDate.add(Calendar.DAY_OF_YEAR, event.interval);
				}

				// save starting date
				if (ruleChild != null) {
					// Saved only when at least one clone was made. Index 1 then holds the first
					// date after the walk, and index 3 holds the last clone, whose repeatCount and
					// count a later call continues from.
					eventFrequencies[1].put(ruleChild.eventId,
							startDate.getTimeInMillis());
					eventFrequencies[3].put(ruleChild.eventId,
							ruleChild);
				}
			}

			// WEEKLY
			if (event.frequency.compareToIgnoreCase("WEEKLY") == 0) {

				long originalStart = event.originalStart;
				long originalEnd = event.originalEnd;

				// get weekday code
				Calendar startDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				// A rule without WKST falls back to the week start code from CalendarView.
				String weekday = event.weekStart;
				if (weekday == null || weekday.length() == 0)
					weekday = CalendarView.weekStartCode;

				// get time zone offset
				startDate.setTimeInMillis(event.startMillis);
				TimeZone start_timezones = event.getTimeZone2();
				// Raw offset plus DST savings when the start falls in daylight time. For example,
				// 3600000 + 3600000 = 7200000.
				long startUtc = start_timezones.getRawOffset();
				if (start_timezones.inDaylightTime(startDate.getTime())) {
					startUtc += (long) start_timezones.getDSTSavings();
				}

				// Without BYDAY the weekday of the start, taken in the event's own zone, is used.
				if (event.byDay == null || event.byDay.length() == 0) {
					Calendar cal = (Calendar)startDate.clone();
					cal.setTimeZone(start_timezones);
					cal.setTimeInMillis(startDate.getTimeInMillis());
					// DAY_OF_WEEK starts at 1, so Sunday maps to index 0 of the resource array.
					event.byDay = context.getResources().getStringArray(ResourceIds.weekdayNames)[cal.get(Calendar.DAY_OF_WEEK) - 1];
				}

				Calendar cds = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				Calendar cde = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				int remaining; // occurrence limit
				int occurrence; // current occurrence

				// First run: the window runs from startCalendar to endCalendar.
				if (!eventFrequencies[1].containsKey(event.eventId)) {
					// first start
					cds.setTimeInMillis(startCalendar.getTimeInMillis());
					remaining = event.count;
					long diff = startCalendar.getTimeInMillis() - startDate.getTimeInMillis();
					if (diff > 0L && remaining == 0) {
						// skip whole cycles before the visible range
						occurrence = (int) (diff / 604800000L) / event.interval;
						startDate.add(Calendar.WEEK_OF_YEAR, event.interval * occurrence);
						remaining -= event.interval * occurrence;

						// After the jump, the difference between the start offset and the current
						// offset is added so the local time stays the same.
						long end = start_timezones.getRawOffset();
						startDate.add(Calendar.MILLISECOND,
								(int) (startUtc - (start_timezones.inDaylightTime(startDate.getTime()) ? end + start_timezones.getDSTSavings() : end)));
					} else {
						cds.setTimeInMillis(event.startMillis);
						occurrence = 0;
					}

					cde.setTimeInMillis(endCalendar.getTimeInMillis());
					eventFrequencies[0].put(event.eventId,
							startDate.getTimeInMillis());
					eventFrequencies[2].put(event.eventId, event);

					// Index 1 records the range end, not the last occurrence, so a later forward
					// call starts the day after it.
					eventFrequencies[1].put(event.eventId, endCalendar.getTimeInMillis());
					eventFrequencies[3].put(event.eventId, event);
				} else {
					if (!updateExisting) {
						return;
					}
					if (!readSingle) {
						CalendarEvent cevent = (CalendarEvent) eventFrequencies[3]
								.get(event.eventId);

						// Forward extension: the window starts after the previously stored end and
						// runs to the new endCalendar.
						cds.setTimeInMillis((Long) eventFrequencies[1]
								.get(cevent.eventId));
						cds.add(Calendar.DAY_OF_YEAR, 1); // end has been shown, ignore
						occurrence = cevent.repeatCount;
						remaining = cevent.count - occurrence;
						cde.setTimeInMillis(endCalendar.getTimeInMillis());
						event = cevent;
					} else {
						// old first shown date is the new end date
						cde.setTimeInMillis((Long) eventFrequencies[0].get(event.eventId));
						cde.add(Calendar.DAY_OF_YEAR, -1);
						cds.setTimeInMillis(startCalendar.getTimeInMillis());
						// Backward extension: the window runs from January 1 of startCalendar's
						// year to the day before the earliest date already covered.
						cds.set(Calendar.DAY_OF_YEAR, 1);
						occurrence = event.repeatCount;
						remaining = event.count - occurrence; // occurrence limit
						if (cds.after(cde)) {
							// do nothing
							return;
						}

						eventFrequencies[0].put(event.eventId, cds.getTimeInMillis());
						eventFrequencies[2].put(event.eventId, event);
					}
					originalStart = event.originalStart;
					originalEnd = event.originalEnd;
					// When the rule start lies before the window, startDate is moved into the
					// window. It is then corrected for DST and passed through applyWeekdayOffset
					// with the same arguments the loop uses.
					if (startDate.before(cds)) {
						// recalculate cycles since start if interval > 1
						if (event.interval > 1) {
							startDate.setTimeInMillis(event.startMillis);
							// For example, a window starting 5 weeks after the rule with interval
							// 2 gives 5 / 2 = 2 cycles, a jump of 4 weeks.
							occurrence = (int) ((cds.getTimeInMillis() - startDate.getTimeInMillis()) / 604800000L) / event.interval;
							startDate.add(Calendar.WEEK_OF_YEAR, event.interval * occurrence);
							remaining -= event.interval * occurrence;
						} else {
							// start on first date of the range
							startDate.set(Calendar.YEAR, cds.get(Calendar.YEAR));
							startDate
							.set(Calendar.MONTH, cds.get(Calendar.MONTH));
							startDate.set(Calendar.DAY_OF_MONTH,
									cds.get(Calendar.DAY_OF_MONTH));
						}

						long end = start_timezones.getRawOffset();
						startDate.add(Calendar.MILLISECOND,
								(int) (startUtc - (start_timezones.inDaylightTime(startDate.getTime()) ? end + start_timezones.getDSTSavings() : end)));
						applyWeekdayOffset(startDate, event.byDay,
								event.interval, start_timezones, weekday,
								false);
					}

					// occurrence is recounted from the whole cycles between the rule start and the
					// adjusted startDate.
					long diff = startDate.getTimeInMillis() - event.startMillis;
					if (diff > 0L) {
						occurrence = (int) (diff / 604800000L) / event.interval;
					}
				}

				long dur = CalendarEvent.parseDuration(event.duration);
				Date dend = event.parseUntil();
				GregorianCalendar cal2;

				if (dend != null) {
					cal2 = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
					// An UNTIL ending in 'Z' is already UTC. Otherwise it is local time in the
					// event's zone, so subtracting the offset, for example 3600000, converts it to
					// UTC.
					if (event.until.contains("Z"))
						cal2.setTimeInMillis(dend.getTime());
					else {
						int offset = start_timezones.getOffset(dend.getTime());
						cal2.setTimeInMillis(dend.getTime() - offset);
					}
				} else {
					cal2 = null;
				}

				long millis = 0L;
				CalendarEvent ruleChild = null;
				// traverse recurrences
				for (; startDate.before(cde)
						&& (remaining > 0 || event.count == 0)
						&& (cal2 == null || !startDate.after(cal2)); remaining--) {

					// millis keeps the last date tried, which is what gets saved in index 1 after
					// the loop.
					millis = startDate.getTimeInMillis();

					if (baseEvents.get(event.eventId) != null) {
						if (!((CalendarEvent) baseEvents.get(event.eventId))
								.hasRecurrenceDate(millis)) {
							Long updated = (Long) rruleUpdate
									.get(event.url);

							// Unlike DAILY, the rruleUpdate value here is compared with the
							// occurrence start.
							if (updated != null && updated.longValue() == millis) {
								rruleUpdate.remove(event.url);
								occurrence++;
							} else {
								ruleChild = new CalendarEvent();
								ruleChild = (CalendarEvent) event.clone();
								ruleChild.startMillis = millis;
								ruleChild.endMillis = ruleChild.startMillis + dur;
								ruleChild.originalStart = originalStart;
								ruleChild.originalEnd = originalEnd;
								occurrence++;
								ruleChild.repeatCount = occurrence;

								addToMaps(ruleChild, eventMaps);
							}
						} else {
							occurrence++;
						}
					}

					// apply interval (difference between selections in WEEKLY)
					applyWeekdayOffset(startDate, event.byDay,
							event.interval, start_timezones,
							weekday, false);
				}

				// Resume data is not saved for a backward extension (updateExisting with
				// readSingle), since that would overwrite the forward position.
				if (ruleChild != null && (!updateExisting || (updateExisting && !readSingle))) {
					// save last occurrence for next cycle
					eventFrequencies[1].put(ruleChild.eventId, millis);
					eventFrequencies[3].put(ruleChild.eventId, ruleChild);
				}
			}

			// MONTHLY
			if (event.frequency.compareToIgnoreCase("MONTHLY") == 0) {

				long originalStart = event.originalStart;
				long originalEnd = event.originalEnd;

				Calendar startDate = Calendar
				.getInstance(TimeZone.getTimeZone("UTC"));

				startDate.setTimeInMillis(event.startMillis);

				// With neither BYMONTHDAY nor BYDAY set, the start's day of month is used. For
				// example, a start on the 15th gives "15".
				if ((event.byMonthDay == null || event.byMonthDay.length() == 0)
						&& (event.byDay == null || event.byDay.length() == 0))
					event.byMonthDay = String.valueOf(startDate
							.get(Calendar.DAY_OF_MONTH));

				int occurrence; // current occurrence
				int remaining; // occurrence limit
				boolean repeat;
				// On a first run, the helper's boolean result decides whether the start month
				// itself holds an occurrence.
				if (!eventFrequencies[1].containsKey(event.eventId)) {
					repeat = event.byMonthDay != null && event.byMonthDay.length() > 0
							? setByMonthDay(startDate, event.byMonthDay, true)
							: setByDay(startDate, event.byDay, event.bySetPos, true);
					remaining = event.count;
					occurrence = 0;
				} else {
					// Unlike DAILY and WEEKLY, a stored id always resumes here, whatever
					// updateExisting is.
					CalendarEvent cevent = (CalendarEvent) eventFrequencies[3]
							.get(event.eventId);

					startDate.setTimeInMillis((Long) eventFrequencies[1].get(cevent.eventId));
					occurrence = cevent.repeatCount;
					remaining = cevent.count - occurrence;
					originalStart = cevent.originalStart;
					originalEnd = cevent.originalEnd;
					event = cevent;
					repeat = false;
				}

				// get time zone offset
				CalendarEvent dummyEvent = (CalendarEvent) baseEvents.get(event.eventId);
				TimeZone zone;
				int end;
				// Falls back to the event's own zone and original start when the base event is
				// missing. No clone is made in that case.
				if (dummyEvent != null) {
					zone = dummyEvent.getTimeZone2();
					end = zone.getOffset(dummyEvent.getStartCalendar().getTimeInMillis());
				}
				else {
					zone = event.getTimeZone2();
					end = zone.getOffset(event.originalStart);
				}

				long dur = CalendarEvent.parseDuration(event.duration);
				Date dend = event.parseUntil();
				GregorianCalendar cal2;

				if (dend != null) {
					cal2 = new GregorianCalendar(TimeZone
							.getTimeZone("UTC"));
					if (event.until.contains("Z"))
						cal2.setTimeInMillis(dend.getTime());
					else {
						int offset = zone.getOffset(dend.getTime());
						cal2.setTimeInMillis(dend.getTime() - offset);
					}
				} else {
					cal2 = null;
				}

				CalendarEvent ruleChild = null;
				while (startDate.before(endCalendar)
						&& (remaining > 0 || event.count == 0)
						&& (cal2 == null || !startDate.after(cal2))) {

					// checks if event must be created at the
					// current occurrence count
					if (repeat) {
						int offset = zone.getOffset(startDate
								.getTimeInMillis());
						// Same offset correction as the daily walk, so the local time holds across
						// DST.
						long millis = startDate.getTimeInMillis()
						+ end - offset;

						if (baseEvents.get(event.eventId) != null) {
							if (!((CalendarEvent) baseEvents
									.get(event.eventId))
									.hasRecurrenceDate(millis)) {
								ruleChild = new CalendarEvent();
								ruleChild = (CalendarEvent) event.clone();
								ruleChild.startMillis = millis;
								ruleChild.endMillis = ruleChild.startMillis + dur;
								ruleChild.originalStart = originalStart;
								ruleChild.originalEnd = originalEnd;
								occurrence++;
								ruleChild.repeatCount = occurrence;

								addToMaps(ruleChild, eventMaps);
							} else {
								occurrence++;
							}
						}

						// remaining drops for every matched date, including one the base event
						// already holds.
						remaining--;
					}

					// avoid month overflows caused by adding to
					// MONTH field
					if (!repeat || event.bySetPos != 0) {
						startDate.set(Calendar.DAY_OF_MONTH, 1);
						startDate.add(Calendar.MONTH, event.interval);
					}

					// The helpers pick the next matching date. BYMONTHDAY gets !repeat, so the
					// month is only moved on after a date was matched; otherwise the helper
					// continues within the current month.
					if (event.byMonthDay != null
							&& event.byMonthDay.length() > 0) {
						repeat = setByMonthDay(startDate,
								event.byMonthDay, !repeat);
					} else {
						repeat = setByDay(startDate, event.byDay,
								event.bySetPos, false);
					}
				}

				// Same resume bookkeeping as the daily walk: the next date and the last clone.
				if (ruleChild != null) {
					eventFrequencies[1].put(ruleChild.eventId,
							startDate.getTimeInMillis());
					eventFrequencies[3].put(ruleChild.eventId,
							ruleChild);
				}
			}

			// YEARLY
			if (event.frequency.compareToIgnoreCase("YEARLY") == 0) {

				long originalStart = event.originalStart;
				long originalEnd = event.originalEnd;

				Calendar startDate = Calendar
				.getInstance(TimeZone.getTimeZone("UTC"));
				int occurrence = 0; // current occurrence

				// isSimpleYearly picks the dynamic mode. That mode always rebuilds whole calendar
				// years and never saves resume data.
				boolean isDynamic = event.isSimpleYearly();

				if (event.eventId > 0 && isDynamic && !event.recurDirty) {
					event.setException(true);
					event.recurChanged = false;
					event.recurDirty = false;
				}

				startDate.setTimeInMillis(event.startMillis);
				// Calendar.MONTH starts at 0, so 1 is added to match BYMONTH values.
				String cycle = String.valueOf(startDate.get(Calendar.MONTH) + 1);
				String yearDay = String.valueOf(startDate.get(Calendar.DAY_OF_MONTH));
				int rHour = startDate.get(Calendar.HOUR_OF_DAY);
				int rMinute = startDate.get(Calendar.MINUTE);
				int rSecond = startDate.get(Calendar.SECOND);
				int rMilli = startDate.get(Calendar.MILLISECOND);

				if (event.byMonth != null && event.byMonth.length() > 0)
					cycle = event.byMonth;
				if (event.byMonthDay != null && event.byMonthDay.length() > 0)
					yearDay = event.byMonthDay;

				// groupedEventIds stops the same event from being added twice on this instance.
				// Keys look like "3.15" for month 3, day 15.
				if (expandContacts && isDynamic && !groupedEventIds.contains(event.eventId)) {
					String d = cycle + "." + yearDay;
					if (rulesByDate.containsKey(d))
						((ArrayList)rulesByDate.get(d)).add(event);
					else {
						ArrayList list = new ArrayList<>();
						list.add(event);
						rulesByDate.put(d, list);
					}
					groupedEventIds.add(event.eventId);
				}

				// split the comma separated month list
				int p = cycle.indexOf(",");
				if (p < 0)
					p = cycle.length();

				ArrayList cycleTimes = new ArrayList<>();
				while (p > 0) {
					cycleTimes.add(Integer.valueOf(cycle.substring(0, p)));
					if (cycle.length() > p) {
						cycle = cycle.substring(p + 1);
					}
					else {
						cycle = "";
					}
					p = cycle.indexOf(",");
					if (p < 0)
						p = cycle.length();
				}

				Calendar cds = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				Calendar cde = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				int startYear;
				int remaining; // occurrence limit
				boolean repeat;
				// Non-dynamic events with id >= 0 walk from the rule start. Other events rebuild
				// whole years between cds and cde.
				if (event.eventId >= 0 && !isDynamic) {
					if (!eventFrequencies[1].containsKey(event.eventId)) {
						eventFrequencies[0].put(event.eventId, startDate.getTimeInMillis());
						eventFrequencies[2].put(event.eventId, event);
						if (event.byMonth != null) {
							event.byMonth.length();
						}
						if (event.byMonthDay != null) {
							event.byMonthDay.length();
						}
						remaining = event.count;
						repeat = setByMonth(startDate, cycleTimes, yearDay, true);
						cde.setTimeInMillis(endCalendar.getTimeInMillis());
						eventFrequencies[1].put(event.eventId, endCalendar.getTimeInMillis());
						eventFrequencies[3].put(event.eventId, event);
						startYear = 0;
					} else {
						if (!readSingle) {
							CalendarEvent cevent = (CalendarEvent) eventFrequencies[3].get(event.eventId);
							long next = (Long) eventFrequencies[1].get(cevent.eventId);
							// On resume startDate only moves forward, to the stored position.
							if (startDate.getTimeInMillis() <= next) {
								startDate.setTimeInMillis(next);
							}
							occurrence = cevent.repeatCount;
							remaining = cevent.count - occurrence;
							cde.setTimeInMillis(endCalendar.getTimeInMillis());
							event = cevent;
						} else {
							// Backward extension up to the day before the earliest covered start.
							// remaining 0 lets the loop run only when count is 0.
							cde.setTimeInMillis((Long) eventFrequencies[0].get(event.eventId));
							cde.add(Calendar.DAY_OF_YEAR, -1);
							occurrence = 0;
							remaining = 0;
						}
						repeat = setByMonth(startDate, cycleTimes, yearDay, true);
						originalStart = event.originalStart;
						originalEnd = event.originalEnd;
						startYear = 0;
					}
				} else {
					startYear = startDate.get(Calendar.YEAR);
					if (!eventFrequencies[0].containsKey(event.eventId)) {
						// For example, the window spans January 1 of startCalendar's year through
						// the last day of endCalendar's year.
						cds.setTimeInMillis(startCalendar.getTimeInMillis());
						cds.set(Calendar.DAY_OF_YEAR, 1);
						cde.setTimeInMillis(endCalendar.getTimeInMillis());
						cde.set(Calendar.DAY_OF_YEAR, cde.getActualMaximum(Calendar.DAY_OF_YEAR));
						eventFrequencies[0].put(event.eventId, cds.getTimeInMillis());
						eventFrequencies[2].put(event.eventId, event);
						eventFrequencies[1].put(event.eventId, cde.getTimeInMillis());
						eventFrequencies[3].put(event.eventId, event);
					} else {
						if (updateExisting && !readSingle) {
							// Forward extension covers the year after the stored end, and the end
							// is then moved to that year's last day.
							cds.setTimeInMillis((Long) eventFrequencies[1].get(event.eventId));
							cds.add(Calendar.DAY_OF_YEAR, 1);
							cde.setTimeInMillis(cds.getTimeInMillis());
							cde.set(Calendar.DAY_OF_YEAR, cde.getActualMaximum(Calendar.DAY_OF_YEAR));
							eventFrequencies[1].put(event.eventId, cde.getTimeInMillis());
							eventFrequencies[3].put(event.eventId, event);
						} else {
							// Backward extension starts no earlier than the rule's own year.
							cds.setTimeInMillis(Math.max(startCalendar.getTimeInMillis(), event.startMillis));
							cds.set(Calendar.DAY_OF_YEAR, 1);
							cde.setTimeInMillis((Long) eventFrequencies[0].get(event.eventId));
							cde.add(Calendar.DAY_OF_YEAR, -1);
							eventFrequencies[0].put(event.eventId, cds.getTimeInMillis());
							eventFrequencies[2].put(event.eventId, event);
						}
						originalStart = event.originalStart;
						originalEnd = event.originalEnd;
					}
					startDate.setTimeInMillis(cds.getTimeInMillis());
					if (!event.allDay) {
						// keep the original time of day
						startDate.set(Calendar.HOUR_OF_DAY, rHour);
						startDate.set(Calendar.MINUTE, rMinute);
						startDate.set(Calendar.SECOND, rSecond);
						startDate.set(Calendar.MILLISECOND, rMilli);
					}
					remaining = event.count;
					repeat = setByMonth(startDate, cycleTimes, yearDay, true);
				}

				long dur = CalendarEvent.parseDuration(event.duration);
				Date dend = event.parseUntil();
				GregorianCalendar cal2 = null;
				// Here UNTIL is always shifted by the offset at the event start, whether or not it
				// ends in 'Z'.
				long end = event.getTimeZone2().getOffset(event.getStartCalendar().getTimeInMillis());

				if (dend != null) {
					cal2 = new GregorianCalendar(TimeZone
							.getTimeZone("UTC"));
					cal2.setTimeInMillis(dend.getTime() - end);
				}

				CalendarEvent ruleChild = null;
				// Unlike the other walks, cde is inclusive: a date equal to it is still processed.
				while (!startDate.after(cde)
						&& (remaining > 0 || event.count == 0)
						&& (cal2 == null || !startDate.after(cal2))) {

					// checks if event must be created at the
					// current occurrence count
					if (repeat) {
						long millis = startDate.getTimeInMillis();

						if (baseEvents.get(event.eventId) != null) {
							// check if occurrence does already exist
							if (!((CalendarEvent) baseEvents.get(event.eventId)).hasRecurrenceDate(millis)) {
								ruleChild = new CalendarEvent();
								ruleChild = (CalendarEvent) event.clone();
								ruleChild.startMillis = millis;
								ruleChild.endMillis = ruleChild.startMillis + dur;
								ruleChild.originalStart = originalStart;
								ruleChild.originalEnd = originalEnd;
								occurrence++;
								ruleChild.repeatCount = occurrence;
								// In dynamic mode or for negative ids, repeatCount is the year
								// number of the occurrence. For example, the third year from the
								// start gives 3.
								if (event.eventId < 0 || isDynamic)
									ruleChild.repeatCount = startDate.get(Calendar.YEAR) - startYear + 1;

								addToMaps(ruleChild, eventMaps);
							} else {
								occurrence++;
							}
						}

						remaining--;
					}

					boolean laterYear = false;
					// With no match left in this year, the walk jumps interval years ahead to
					// January 1, and laterYear tells setByMonth to search from there.
					if (!repeat) {
						startDate.add(Calendar.YEAR, event.interval);
						startDate.set(Calendar.DAY_OF_YEAR, 1);
						laterYear = true;
					}

					repeat = setByMonth(startDate, cycleTimes, yearDay, laterYear);
				}

				// Resume data is kept only for non-dynamic events with id >= 0, and never from a
				// backward extension.
				if (ruleChild != null && ruleChild.eventId >= 0 && !isDynamic
						&& (!updateExisting || (updateExisting && !readSingle))) {
					eventFrequencies[1].put(ruleChild.eventId,
							startDate.getTimeInMillis());
					eventFrequencies[3].put(ruleChild.eventId,
							ruleChild);
				}
			}
		} else {
			// Without a rule, no occurrences are produced and the event is only deselected.
			event.setSelected(false);
			event.selectionChanged = false;
		}
		new StringBuilder("assign rule for event ").append(event.eventId).append(" finished");
	}
}
