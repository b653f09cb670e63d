/*
 * Exports events from the Android calendar provider to iCalendar files and writes a CSV report of
 * the current year's events, with minutes and counts per month and category. The static exporter
 * walks each exportable account from the passed map, reads its event rows through the content
 * resolver and turns each row into an ical4j VEvent with attendees, alarms and exception dates,
 * then writes one file per account. The report method needs startCalendar and endCalendar set
 * before it runs. It widens them around the current year, fills the shared maps through
 * extendRules and queryEventsInRange, then reads eventsByStart. Two static helpers turn date
 * strings in several fixed layouts into millis or a yyyy-MM-dd string.
 */
package unnamed;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.TreeMap;

import net.fortuna.ical4j.data.CalendarOutputter;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.TimeZoneRegistry;
import net.fortuna.ical4j.model.TimeZoneRegistryFactory;
import net.fortuna.ical4j.model.ValidationException;
import net.fortuna.ical4j.model.component.CalendarComponent;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.parameter.Cn;
import net.fortuna.ical4j.model.parameter.PartStat;
import net.fortuna.ical4j.model.parameter.Role;
import net.fortuna.ical4j.model.property.Action;
import net.fortuna.ical4j.model.property.Attendee;
import net.fortuna.ical4j.model.property.CalScale;
import net.fortuna.ical4j.model.property.Categories;
import net.fortuna.ical4j.model.property.Clazz;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.ExDate;
import net.fortuna.ical4j.model.property.Location;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.RRule;
import net.fortuna.ical4j.model.property.RecurrenceId;
import net.fortuna.ical4j.model.property.Status;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.Version;

public class CalendarStore {

	public Context context;


	/**
	 * Bounds of the loaded range; writeCsvReport changes both in place, so they must be non-null
	 * before it is called.
	 */
	public Calendar endCalendar;
	public Calendar startCalendar;


	/**
	 * Read by writeCsvReport as a map from a Long start time to an ArrayList of CalendarEvent; it
	 * is maps[0] in the array passed to queryEventsInRange, followed by recurringEvents and
	 * endEvents.
	 */
	TreeMap eventsByStart = new TreeMap();
	TreeMap endEvents = new TreeMap();
	TreeMap recurringEvents = new TreeMap();


	public static boolean loaded = false;
	public static boolean ready = false;

	/**
	 * These four maps go to queryEventsInRange as one array in the order names, colors, owners,
	 * accounts.
	 */
	HashMap calendarNames = new HashMap();
	HashMap calendarColors = new HashMap();
	HashMap calendarOwners = new HashMap();
	HashMap calendarAccounts = new HashMap();

	HashMap categoryTotals = new HashMap();


	TreeMap eventsByTime = new TreeMap();
	HashSet seenEvents = new HashSet();


	public HashMap alarms = new HashMap();

	HashMap eventCounts = new HashMap();


	public static HashMap categories = null;


	public static boolean loaded2 = false;


	public static ArrayList pendingEvents = new ArrayList();

	/**
	 * Accounts with no open file stop the whole run through the break, while a failure on a single
	 * row only drops that row. Rows are read in the provider's order, and that order matters for
	 * exception instances.
	 */
	@TargetApi(14)
	public static void exportToIcs(Context context, TreeMap calendars) {
		ContentResolver cr = context.getContentResolver();
		int[] indices = null;

		// Maps an event id, boxed from the int column, to its list of ExtendedProperty entries; it
		// is loaded once for all accounts.
		HashMap extMap = loadExtendedProperties2(context, null);

		for (Iterator iter = calendars.values().iterator(); iter.hasNext();) {
			CalendarAccount account = (CalendarAccount)iter.next();

			if (!account.isExportable()) {
				continue;
			}

			// Limits the events query to rows of this account only.
			String query = "calendar_id=" + account.id;

			new StringBuilder("start query for calendar id=").append(account.id);

			// One file per account, named from getFileBaseName and placed in the root of external
			// storage. An existing file of that name is overwritten.
			File outfile = new File(Environment.getExternalStorageDirectory().getPath() + "/" + account.getFileBaseName() + ".ics");

			FileOutputStream stream;
			try {
				stream = new FileOutputStream(outfile);
			} catch (FileNotFoundException e) {
				break;
			}

			// Every file gets PRODID, VERSION 2.0 and CALSCALE GREGORIAN before any event is
			// added.
			net.fortuna.ical4j.model.Calendar icsCalendar = new net.fortuna.ical4j.model.Calendar();
			icsCalendar.getProperties().add(new ProdId("-//ExampleVendor//PersonalCalendar//EN"));
			icsCalendar.getProperties().add(Version.VERSION_2_0);
			icsCalendar.getProperties().add(CalScale.GREGORIAN);

			// Maps an event id to a list of GridCell entries whose column field is used below as
			// minutes before the start.
			HashMap alarmsMap = loadReminderMap(context);

			Cursor cursor = cr.query(CalendarContract.Events.CONTENT_URI, null, query, null, null);
			if (cursor != null)
				indices = getColumnIndexes(cursor);

			// Each row has its own try, so a row that throws, for example on a null all-day
			// column, is skipped and the loop goes on with the next row.
			while (cursor.moveToNext()) {
			try {
				String id = cursor.getString(indices[12]);
				if (id == null)
					id = "";

				String notes = cursor.getString(indices[11]);
				if (notes == null)
					notes = "";

				String title = cursor.getString(indices[1]);
				if (title == null)
					title = context.getResources().getString(StringIds.noTitle);
				else {
					// Only an armored title starts decryption; the two other text columns are
					// decrypted in that case only, and an empty result falls back to the no-title
					// string.
					if (title.startsWith("-----BEGIN PGP MESSAGE-----")) {
						title = decryptText(context, title, account);
						if (id.length() > 0)
							id = decryptText(context, id, account);
						if (notes.length() > 0)
							notes = decryptText(context, notes, account);
						if (title.length() == 0)
							title = context.getResources().getString(StringIds.noTitle);
					}
				}

				long dtstart = cursor.getLong(indices[2]);
				long dtend = cursor.getLong(indices[3]);
				// end times before 1900, after 2100 or before the start fall back to the start
				if (dtend < -2208988800000L || dtend > 0 && (dtend < dtstart || dtend > 4102444800000L))
					dtend = dtstart;

				String rrule = cursor.getString(indices[4]);
				int eventId = cursor.getInt(indices[5]);
				String uidString = cursor.getString(indices[6]);
				String exdate = cursor.getString(indices[7]);

				boolean allDay = false;
				if (!cursor.getString(indices[8]).equals("0"))
					allDay = true;
				String duration = cursor.getString(indices[9]);
				// Recurring rows without a duration get one derived from start and end, because
				// the timed branch below builds the event from the duration when dtend is 0.
				if (rrule != null && rrule.length() > 0 && (duration == null || duration.length() == 0)) {
					duration = CalendarEvent.toIcalDuration(dtstart, dtend, allDay);
				}

				String eventTimezone = cursor.getString(indices[10]);
				if (eventTimezone == null)
					eventTimezone = "";

				if (Build.VERSION.SDK_INT >= 15) {
					try {
						String eventColor = cursor.getString(cursor.getColumnIndex("eventColor"));
						if (eventColor != null && eventColor.length() > 0)
							Integer.valueOf(eventColor);
						if (eventColor != null)
							eventColor.length();
					} catch (Exception e) {
					}
				}

				// A non-empty original id marks this row as a changed or cancelled instance of a
				// recurring event.
				String eventOriginalId = cursor.getString(indices[13]);
				if (eventOriginalId == null)
					eventOriginalId = "";

				int recurrenceState = cursor.getInt(indices[14]);

				long originalInstanceTime = cursor.getLong(indices[15]);
				String originalAllDay = cursor.getString(cursor.getColumnIndex("originalAllDay"));
				if (originalAllDay != null) {
					originalAllDay.equals("0");
				}

				Boolean deleted = false;
				if (!cursor.getString(indices[16]).equals("0"))
					deleted = true;
				Boolean isPrimary = false;
				if (!cursor.getString(indices[17]).equals("0"))
					isPrimary = true;
				cursor.getInt(indices[24]);
				int selfAttendeeStatus = cursor.getInt(indices[18]);
				int accessLevel = cursor.getInt(indices[20]);
				Boolean hasAlarm = false;
				if (!cursor.getString(indices[19]).equals("0"))
					hasAlarm = true;
				Boolean hasAttendees = false;
				if (!cursor.getString(indices[21]).equals("0"))
					hasAttendees = true;
				Boolean allowedReminders = false;
				if (!cursor.getString(indices[22]).equals("0"))
					allowedReminders = true;
				String eventStatus = cursor.getString(indices[23]);
				Boolean canInvite = false;
				if (!cursor.getString(indices[26]).equals("0"))
					canInvite = true;
				String canSeeGuests = cursor.getString(indices[25]);


				boolean isTask = false;
				String category = null;
				// A key containing Xcategory sets the category, and the last match wins. An
				// Xtaskstate value above 0 marks the row as a task, and tasks are not exported at
				// all.
				ArrayList extendedProperties = (ArrayList)extMap.get(eventId);
				if (extendedProperties != null) {
					for (Iterator iterator = extendedProperties.iterator(); iterator.hasNext();) {
						ExtendedProperty property = (ExtendedProperty)iterator.next();
						if (property.key.contains("Xcategory")) {
							category = property.value;
						} else if (property.key.contains("Xtaskstate")) {
							if (Integer.valueOf(property.value) > 0)
								isTask = true;
						} else if (property.key.contains("Xtaskstart")) {
						} else if (property.key.contains("Xtaskprio")) {
						}
					}
				}

				if (!isTask) {
					// Only components added earlier in this loop are searched, so the exclusion is
					// recorded only when the master row came before this instance. A cancelled
					// instance is then marked deleted, so only the EXDATE on its master remains.
					if (eventOriginalId != null && eventOriginalId.length() > 0) {
						// mark the instance as excluded in the first exported event with the original UID
						for (Iterator iter2 = icsCalendar.getComponents().iterator(); iter2.hasNext();) {
							CalendarComponent component = (CalendarComponent)iter2.next();
							Property uidp = component.getProperties().getProperty("UID");

							if (uidp.getValue().equals(eventOriginalId)) {
								ExDate exdateProp = (ExDate)component.getProperty("EXDATE");
								if (exdateProp == null) {
									exdateProp = new ExDate();
									component.getProperties().add(exdateProp);
								}

								exdateProp.getDates().add(new DateTime(originalInstanceTime));

								if (eventStatus != null && Integer.valueOf(eventStatus) == Events.STATUS_CANCELED) {
									deleted = true;
								}
								break;
							}
						}
					}

					if (!deleted) {
						// The ical4j zone may be null for an unknown or empty id, and null is then
						// passed to setTimeZone below.
						TimeZoneRegistry registry = TimeZoneRegistryFactory.getInstance().createRegistry();
						net.fortuna.ical4j.model.TimeZone timezone4j = registry.getTimeZone(eventTimezone);
						if (timezone4j != null) {
							timezone4j.getVTimeZone();
						}

						VEvent iCalEvent = null;

						// Java's getTimeZone returns GMT for an id it does not know, including the
						// empty string set above.
						TimeZone javaTimeZone = TimeZone.getTimeZone(eventTimezone);

						Calendar startCal = Calendar.getInstance(javaTimeZone);
						startCal.setTimeInMillis(dtstart);
						// All-day events use date-only values and prefer the duration. With no
						// duration and dtend 0, iCalEvent stays null, so the next property add
						// throws and the catch drops the row.
						if (allDay) {
							if (duration != null && duration.length() > 0) {
								Dur dur = new Dur(duration);
								iCalEvent = new VEvent(new net.fortuna.ical4j.model.Date(startCal.getTime()), dur, title);
							} else if (dtend != 0) {
								Calendar endCal = Calendar.getInstance(javaTimeZone);
								endCal.setTimeInMillis(dtend);
								iCalEvent = new VEvent(new net.fortuna.ical4j.model.Date(startCal.getTime()), new net.fortuna.ical4j.model.Date(endCal.getTime()), title);
							}
						}
						else {
							// Timed events prefer the end time and use the duration only when
							// dtend is 0.
							if (dtend != 0) {
								Calendar endCal = Calendar.getInstance(javaTimeZone);
								endCal.setTimeInMillis(dtend);
								iCalEvent = new VEvent(new DateTime(startCal.getTime()), new DateTime(endCal.getTime()), title);
							} else {
								Dur dur = new Dur(duration);
								iCalEvent = new VEvent(new DateTime(startCal.getTime()), dur, title);
							}

							// add timezone info..
							DtStart ds = iCalEvent.getStartDate();
							ds.setTimeZone(timezone4j);
							DtEnd de = iCalEvent.getEndDate();
							de.setTimeZone(timezone4j);
						}

						// UID comes straight from the uid column.
						Uid uid = new Uid(uidString);
						iCalEvent.getProperties().add(uid);


						// The column at index 12 is written as DESCRIPTION and the one at index 11
						// as LOCATION.
						if (id != null && id.length() > 0) {
							Description desc = new Description(id);
							iCalEvent.getProperties().add(desc);
						}

						if (notes != null && notes.length() > 0) {
							Location loc = new Location(notes);
							iCalEvent.getProperties().add(loc);
						}

						if (rrule != null && rrule.length() > 0) {
							RRule recur = new RRule(rrule);
							iCalEvent.getProperties().add(recur);

							// The whole exdate column is parsed as one date-time value; if parsing
							// throws, the catch drops the entire event.
							if (exdate != null && exdate.length() > 0) {
								ExDate passedDates = new ExDate();
								passedDates.getDates().add(new DateTime(exdate));
								iCalEvent.getProperties().add(passedDates);
							}
						}

						// Each status code is compared separately; a value outside the three
						// constants adds no STATUS.
						if (eventStatus != null) {
							if (Integer.valueOf(eventStatus) == Events.STATUS_CANCELED)
								iCalEvent.getProperties().add(Status.VEVENT_CANCELLED);
							if (Integer.valueOf(eventStatus) == Events.STATUS_CONFIRMED)
								iCalEvent.getProperties().add(Status.VEVENT_CONFIRMED);
							if (Integer.valueOf(eventStatus) == Events.STATUS_TENTATIVE)
								iCalEvent.getProperties().add(Status.VEVENT_TENTATIVE);
						}

						// Any access level other than public, private or confidential, such as the
						// default, adds no CLASS property.
						if (accessLevel == Events.ACCESS_PUBLIC)
							iCalEvent.getProperties().add(Clazz.PUBLIC);
						else if (accessLevel == Events.ACCESS_PRIVATE)
							iCalEvent.getProperties().add(Clazz.PRIVATE);
						else if (accessLevel == Events.ACCESS_CONFIDENTIAL)
							iCalEvent.getProperties().add(Clazz.CONFIDENTIAL);

						// The RECURRENCE-ID uses the same originalInstanceTime that was added to
						// the master's EXDATE above, so the two stay paired.
						if (eventOriginalId != null && eventOriginalId.length() > 0) {
							RecurrenceId rid = new RecurrenceId(new DateTime(originalInstanceTime));
							iCalEvent.getProperties().add(rid);
						}

						if (category != null) {
							Categories categories = new Categories();
							categories.getCategories().add(category);
							iCalEvent.getProperties().add(categories);
						}


						ArrayList attendees = getAttendees(context, eventId);
						for (Iterator iterator = attendees.iterator(); iterator.hasNext();) {
							Attendee2 attendee = (Attendee2)iterator.next();

							Attendee att = new Attendee(URI.create(attendee.address));

							// The organizer becomes CHAIR whatever its type; any other attendee
							// maps required to REQ-PARTICIPANT, optional to OPT-PARTICIPANT and
							// anything else to NON-PARTICIPANT.
							if (attendee.roleCode == Attendees.RELATIONSHIP_ORGANIZER) {
								att.getParameters().add(Role.CHAIR);
							} else {
								if (attendee.participationCode == Attendees.TYPE_REQUIRED)
									att.getParameters().add(Role.REQ_PARTICIPANT);
								else if (attendee.participationCode == Attendees.TYPE_OPTIONAL)
									att.getParameters().add(Role.OPT_PARTICIPANT);
								else
									att.getParameters().add(Role.NON_PARTICIPANT);
							}

							if (attendee.statusCode == Attendees.ATTENDEE_STATUS_ACCEPTED)
								att.getParameters().add(PartStat.ACCEPTED);
							else if (attendee.statusCode == Attendees.ATTENDEE_STATUS_DECLINED)
								att.getParameters().add(PartStat.DECLINED);
							else if (attendee.statusCode == Attendees.ATTENDEE_STATUS_INVITED)
								att.getParameters().add(PartStat.NEEDS_ACTION);
							else if (attendee.statusCode == Attendees.ATTENDEE_STATUS_TENTATIVE)
								att.getParameters().add(PartStat.TENTATIVE);

							att.getParameters().add(new Cn(attendee.commonName));

							// With a single attendee, usually the owner, nothing is added; with
							// two or more attendees every one of them is added, the owner
							// included.
							if (attendees.size() > 1) // ignore events without guests
								iCalEvent.getProperties().add(att);
						}

						if (alarmsMap.containsKey(eventId)) {
							ArrayList alarmList = (ArrayList)alarmsMap.get(eventId);
							for (Iterator iterator = alarmList.iterator(); iterator.hasNext();) {
								GridCell alarm = (GridCell) iterator.next();

								// The alarm triggers before the start; a column of 15 gives a Dur
								// of minus 15 minutes, that is 15 minutes before the event.
								VAlarm valarm = new VAlarm(new Dur(0,0,-alarm.column,0));
								valarm.getProperties().add(Action.DISPLAY);
								iCalEvent.getAlarms().add(valarm);
							}
						}

						// Once added, this event can be found by later instance rows that carry
						// its UID as their original id.
						icsCalendar.getComponents().add(iCalEvent);
					}
				}


			} catch (Exception e) {
				// catch all Exceptions, don't stop export of other events
			}
			}

			// An account with no exported events still leaves the empty file created above.
			if (icsCalendar.getComponents().size() > 0) {
				// The false argument turns off ical4j validation, so an event with unusual values
				// is still written.
				CalendarOutputter outputter = new CalendarOutputter(false);
				try {
					outputter.output(icsCalendar, stream);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ValidationException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Tries the formats in order and keeps the first that parses, returning -1 if none does.
	 * DateFormat.parse ignores trailing text, so the string 2024-01-15 10:30Z already matches the
	 * earlier pattern without Z. Because Z is a literal, the time is read in the given zone, or in
	 * UTC when the zone is null or empty.
	 */
	private static long parseDateTime(String string, String timezone) {
		boolean success = false;
		Calendar tmpCal = Calendar.getInstance();
		TimeZone tzUTC = null;
		if (timezone != null && timezone.length() > 0)
			tzUTC = TimeZone.getTimeZone(timezone);
		else
			tzUTC = TimeZone.getTimeZone("UTC");
		tmpCal.set(Calendar.MILLISECOND, 0);
		String formats[] = new String[]{
				"yyyyMMdd'T'HHmmss'Z'",
				"yyyyMMdd'T'HHmmss",
				"yyyyMMdd HHmmss'Z'",
				"yyyyMMdd HHmmss",
				"yyyy-MM-dd'T'HH:mm:ss'Z'",
				"yyyy-MM-dd'T'HH:mm:ss",
				"yyyy-MM-dd HH:mm",
				"yyyy-MM-dd HH:mm'Z'",
				"yyyy-MM-dd HH:mm:ss.SSS'Z'",
				"yyyy-MM-dd",
				"yyyyMMdd",
				"dd-MM-yyyy",
		};


		for (int format = 0; !success && (format < formats.length); format++) {
			SimpleDateFormat sdf = new SimpleDateFormat(formats[format]);
			sdf.setTimeZone(tzUTC);
			try {
				tmpCal.setTime(sdf.parse(string));
				success = true;
			}
			catch (ParseException e) {
			}
		}

		if (!success) {
			System.err.println("parseISO8601: error parsing time string: " + string);
		}

		return success ? tmpCal.getTimeInMillis() : -1;
	}

    /**
     * Returns the date as yyyy-MM-dd, or null when no format parses. Layouts without a year, such
     * as --03-15 or 15.03., take the parser's default year of 1970.
     */
    public static String convertDateString(String string) {
        boolean success = false;

        String formats[] = new String[]{
                "yyyy-MM-dd",
                "dd.MM.yyyy",
                "--MM-dd",
                "dd.MM.",
                "MM/dd/yyyy",
        };


        String result = null;
        for (int format = 0; !success && (format < formats.length); format++) {
            SimpleDateFormat sdf = new SimpleDateFormat(formats[format]);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            try {
                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
                result = sdf2.format(sdf.parse(string));
                success = true;
            }
            catch (ParseException e) {
            }
        }

        if (!success) {
            System.err.println("convertDateString: error parsing time string: " + string);
        }

        return result;
    }

	/**
	 * The two list arguments are filled with twelve maps, one per month, keyed by category.
	 * Entries are appended, so list index i means month i only when a caller passes empty lists or
	 * null.
	 */
	public final void writeCsvReport(ArrayList monthEventCountsParam, ArrayList monthEventMinutesParam) {
		TreeMap[] maps = {eventsByStart, recurringEvents, endEvents};
		HashMap[] hashs = {calendarNames, calendarColors, calendarOwners, calendarAccounts};

		Calendar calendar = Calendar.getInstance();
		int currentYear = calendar.get(Calendar.YEAR);

		// With a current year of 2024, a start in 2024 moves back to 2023 and an end in 2024 moves
		// on to 2025, so the loaded range always covers the whole current year.
		while (startCalendar.get(Calendar.YEAR) >= currentYear)
			startCalendar.add(Calendar.YEAR, -1);
		while (endCalendar.get(Calendar.YEAR) <= currentYear)
			endCalendar.add(Calendar.YEAR, 1);

		extendRules(true, null);
		extendRules(false, null);

		// The lower bound is January 1 at 00:00. The upper bound is 00:00 on the last day of the
		// year, and subMap leaves that key out.
		calendar.set(currentYear, 0, 1, 0, 0, 0);
		long startTime = calendar.getTimeInMillis();
		calendar.set(Calendar.DAY_OF_YEAR, calendar.getActualMaximum(Calendar.DAY_OF_YEAR));
		long endTime = calendar.getTimeInMillis();
		queryEventsInRange(startTime, endTime, maps, eventCounts, seenEvents, hashs, eventsByTime, categoryTotals);

		File outfile = new File(Environment.getExternalStorageDirectory().getPath() + "/PersCalReport.csv");

		OutputStream os = null;
		TreeMap eventsByDate = maps[0];

		Iterator iterator = eventsByDate.subMap(Long.valueOf(startTime), Long.valueOf(endTime)).values().iterator();

		SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy,hh:mm");

		if (monthEventCountsParam == null)
			monthEventCountsParam = new ArrayList();
		if (monthEventMinutesParam == null)
			monthEventMinutesParam = new ArrayList();

		for (int month = 0; month < 12; month++ ) {
			HashMap eventCountsMap = new HashMap();
			HashMap eventMinutesMap = new HashMap();

			// Every month map starts with a zero for each category name, so categories with no
			// events still appear in the totals.
			for(Iterator iter = getCategories().values().iterator(); iter.hasNext();) {
				CalendarInfo cal = (CalendarInfo)iter.next();
				eventCountsMap.put(cal.name, Integer.valueOf(0));
				eventMinutesMap.put(cal.name, Integer.valueOf(0));
			}

			monthEventCountsParam.add(eventCountsMap);
			monthEventMinutesParam.add(eventMinutesMap);
		}

		try {
			os = new BufferedOutputStream(new FileOutputStream(outfile, false));

			os.write(new StringBuilder("start;end;title;category;description;location").append("\n").toString().getBytes());


			while (iterator.hasNext()) {
				ArrayList list = (ArrayList)iterator.next();

				for (Iterator iterator2 = list.iterator(); iterator2.hasNext();) {
					CalendarEvent event = (CalendarEvent)iterator2.next();

					// The month numbers are 0 to 11 and pick which month map gets the minutes and
					// the count.
					int month = event.getStartCalendar().get(Calendar.MONTH);
					int endMonth = event.getEndCalendar().get(Calendar.MONTH);

					TimeZone tz = event.getStartCalendar().getTimeZone();
					long offset = tz.getRawOffset();
					if (tz.inDaylightTime(event.getStartCalendar().getTime()))
						offset += tz.getDSTSavings();

					TimeZone tz2 = event.getEndCalendar().getTimeZone();
					long offset2 = tz2.getRawOffset();
					if (tz2.inDaylightTime(event.getEndCalendar().getTime()))
						offset2 += tz2.getDSTSavings();

					// The difference between the end and start UTC offsets turns elapsed time into
					// wall-clock time. For example, 01:00 to 04:00 on a night the clocks go
					// forward is 2 hours elapsed, and the +1 hour correction gives 180 minutes.
					long timezoneCorrection = offset2 - offset;

					// Fields are separated by semicolons; the comma inside the date pattern stays
					// inside the first field.
					String commonPart = formatter.format(event.getStartCalendar().getTime()) + ";";
					commonPart += formatter.format(event.getEndCalendar().getTime()) + ";";
					commonPart += "\"" + event.title + "\";";
					String category = "";
					if (event.getColorKey() != null && event.getColorKey().length() > 0)
						category = event.getColorKey();
					if (event.getColorKey() != null && event.getColorKey().length() > 0)
						new StringBuilder("\"").append(event.getColorKey()).append("\"");
					commonPart += category + ";";

					int minutes = 0;
					// In the same month, 10:00 to 11:30 gives (0 + 5400000) / 60000 = 90 minutes.
					if (month == endMonth) {
						minutes = (int)((timezoneCorrection + (event.getEndCalendar().getTimeInMillis() - event.getStartCalendar().getTimeInMillis())) / (1000 * 60));
					} else {
						// Builds midnight at the start of the month after the start, the point
						// where the event's minutes are split between two months.
						Calendar endDate = (Calendar)event.getStartCalendar().clone();
						endDate.set(Calendar.DAY_OF_MONTH, endDate.getActualMaximum(Calendar.DAY_OF_MONTH));
						endDate.set(Calendar.AM_PM, Calendar.AM);
						endDate.set(Calendar.HOUR_OF_DAY, 0);
						endDate.set(Calendar.HOUR, 0);
						endDate.set(Calendar.MINUTE, 0);
						endDate.set(Calendar.SECOND, 0);
						endDate.set(Calendar.MILLISECOND, 0);
						endDate.add(Calendar.DAY_OF_YEAR, 1);

						TimeZone tz3 = endDate.getTimeZone();
						long offset3 = tz3.getRawOffset();
						if (tz3.inDaylightTime(endDate.getTime()))
							offset3 += tz3.getDSTSavings();

						long timezoneCorrection2 = offset3 - offset;

						// add minutes of first month
						minutes = (int)((timezoneCorrection2 + (endDate.getTimeInMillis() - event.getStartCalendar().getTimeInMillis())) / (1000 * 60));

						// An end in January (month 0) adds no overflow minutes, so an event
						// running from December into January counts only its December part.
						if (endMonth > 0) {
							int minutes2 = (int)((event.getEndCalendar().getTimeInMillis() - endDate.getTimeInMillis()) / (1000 * 60));

							// add minutes of overflow
							int overall = 0;
							if (((HashMap)monthEventMinutesParam.get(endMonth)).containsKey(category))
								overall = ((Integer)((HashMap)monthEventMinutesParam.get(endMonth)).get(category)).intValue();
							((HashMap)monthEventMinutesParam.get(endMonth)).put(category, Integer.valueOf(overall + minutes2));
						}
					}

					int overall = 0;
					if (((HashMap)monthEventMinutesParam.get(month)).containsKey(category))
						overall = ((Integer)((HashMap)monthEventMinutesParam.get(month)).get(category)).intValue();
					((HashMap)monthEventMinutesParam.get(month)).put(category, Integer.valueOf(overall + minutes));

					commonPart += (event.getDescription().length() > 0 ? "\"" + event.getDescription() + "\"" : "") + ";";
					commonPart += (event.getLocation().length() > 0 ? "\"" + event.getLocation() + "\"" : "");
					commonPart += "\n";

					os.write(commonPart.getBytes());

					// Each event counts once, in its start month only, even when its minutes span
					// two months.
					overall = 1;
					if (((HashMap)monthEventCountsParam.get(month)).containsKey(category))
						overall = 1 + ((Integer)((HashMap)monthEventCountsParam.get(month)).get(category)).intValue();
					((HashMap)monthEventCountsParam.get(month)).put(category, Integer.valueOf(overall));
				}
			}

			// After a blank line, writes the header row for the per-category summary.
			os.write("\n".getBytes());
			os.write(new StringBuilder("category;events;duration (minutes);;;").append("\n").toString().getBytes());

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (os != null)
				try {
					os.close();
				} catch (IOException e) {
				}
		}
	}
}
