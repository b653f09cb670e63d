/*
 * Models one calendar entry. Its span is held as epoch milliseconds, while start and end Calendars
 * are built lazily in the zone named by timeZoneId and rebuilt after setTimes. Recurrence data
 * lives in the rule fields plus two parallel lists of extra dates and their types; parseDuration
 * and getUntilDate turn iCalendar duration and UNTIL text into numbers. Many setters compare the
 * new value with the old one and record the outcome in a public *Changed flag for callers to read
 * afterwards. Display and filter helpers such as the title, colors, icons, isShownIn and
 * isHiddenIn look up color sources, attendees and icon caches through static CalendarStore
 * members.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import de.meldaza.personalcalendar.PersonalCalendarMain;
import de.meldaza.personalcalendar.utils.IconResIds;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Natural order (compareTo) and equality (equals) use different sets of fields, so two events can
 * compare as 0 without being equal; clone returns a copy built by hand through the no-arg
 * constructor.
 */
public class CalendarEvent implements Cloneable, Comparable {
   /**
    * Shared by every instance and filled once by getDays from the default Calendar's zone; getDays
    * does not pick up later changes to the default zone.
    */
   private static TimeZone localTimeZone = null;
   private static final String TAG = CalendarEvent.class.getSimpleName();
   /**
    * Sentinel key meaning no icon; iconKey starts with it, and loadIcon returns null for it before
    * looking at the type.
    */
   private static final String NO_ICON = "-1";

   public int column;
   public int columnCount;
   public String syncData1;
   public String syncData2;
   public String syncData3;
   public String syncData4;
   /**
    * Caches filled on first use by getStartCalendar and getEndCalendar; setTimes sets them back to
    * null so they are rebuilt from the new millisecond values.
    */
   private Calendar startCalendar;
   private Calendar endCalendar;
   /**
    * Resolved lazily from timeZoneId by initTimeZone; setTimeZoneId resets it to null.
    */
   private TimeZone timeZone;
   /**
    * Parallel lists created together: the entry at index i of recurrenceDateTypes is the type of
    * the date at index i of recurrenceDates, and type 2 marks an excluded date. Both stay null
    * until the first date is added or copied.
    */
   private ArrayList recurrenceDates;
   private ArrayList recurrenceDateTypes;
   private int iconType;
   private ArrayList alarms;
   /**
    * Attendee list fetched by isShownIn and kept until setCalendar, setKind or setHasAlarms drops
    * it, after which the next isShownIn call fetches it again.
    */
   private ArrayList cachedAlarms;
   public CalendarAccount oldCalendar;
   public String title = "";
   private String location = "";
   private String timeZoneId = "";
   private String description = "";
   public boolean checked = false;
   public boolean expanded = false;
   public String duration = "";
   public String rrule = "";
   public boolean dirty = false;
   public String calendarKey = "";
   private String classification = "";
   public boolean classificationChanged = false;
   private boolean encrypted = false;
   public boolean kindChanged = false;
   private boolean hasAlarms = false;
   public boolean alarmsChanged = false;
   public String subtitle = "";
   public String url = "";
   protected String rawStart = "";
   protected String rawEnd = "";
   protected long lastModified = 0L;
   protected boolean visible = true;
   protected Calendar recurrenceCalendar = null;
   public int repeatCount = 0;
   public int count = 0;
   public int byMinute = 0;
   public String frequency = "";
   public int interval = 1;
   public String byDay = "";
   public String byMonth = "";
   public String byMonthDay = "";
   public String weekStart = "";
   public String byHour = "";
   public String until = "";
   public int bySetPos = 0;
   private boolean exception = false;
   public boolean recurChanged = false;
   public boolean recurDirty = false;
   private boolean selected = false;
   public boolean selectionChanged = false;
   public boolean localOnly = false;
   public int repeatValue = 0;
   /**
    * Starts at -1, which matchesRepeatRule treats like any unlisted kind and for which
    * getRepeatLabel returns an empty string.
    */
   public int repeatKind = -1;
   private int priority = 1;
   public boolean priorityChanged = false;
   public int sortOrder = -1;
   protected int localId = -1;
   protected int remoteId = -1;
   protected int parentId = -1;
   protected int originalId = -1;
   protected int syncState = -1;
   protected int lastSync = -1;
   protected int exceptionId = -1;
   protected int syncVersion = -1;
   public int taskState = -1;
   public boolean flagged = false;
   public boolean modifiedFlag = false;
   public int percentComplete = 0;
   public String uid = "";
   public String etag = "";
   public String sourceUrl = "";
   public String syncToken = "";
   private int color = 0;
   public boolean colorChanged = false;
   public boolean hasColor = false;
   private boolean colorLocked = false;
   private boolean alarmsDisabled = false;
   private String colorKey = "";
   public boolean colorKeyChanged = false;
   public boolean calendarChanged = false;
   public boolean alarmsDisabledChanged = false;
   private String iconKey = NO_ICON;
   protected int syncCode = -1;
   public boolean iconKeyChanged = false;
   public boolean iconTypeChanged = false;
   /**
    * -1 means unset. When nextAlarmRelevant is requested, isShownIn accepts the event only while
    * this is -1, apart from the calendar id -1 birthday case.
    */
   public long alarmTime = -1L;
   public boolean enabled = true;
   public boolean sticky = false;
   public int eventId;
   public CalendarAccount calendar;
   protected long startMillis;
   protected long endMillis;
   public boolean allDay;
   private int visibility;
   public int responseStatus;
   private int kind;
   private boolean ownEvent;
   private boolean guest;
   /**
    * Start, end and all-day values as passed to the constructor; setTimes leaves them alone, and
    * equals compares the first two.
    */
   public long originalStart;
   public long originalEnd;
   public boolean originalAllDay;

   /**
    * Orders by start time, then event id, then title with null read as empty. For example, two
    * events that both start at 1000 with ids 3 and 5 give -1. A non-CalendarEvent argument makes
    * the cast throw ClassCastException.
    */
   @Override
   public int compareTo(Object o) {
      CalendarEvent other = (CalendarEvent) o;
      if (this.startMillis != other.startMillis)
         return this.startMillis < other.startMillis ? -1 : 1;
      if (this.eventId != other.eventId)
         return this.eventId < other.eventId ? -1 : 1;
      return (this.title == null ? "" : this.title).compareTo(other.title == null ? "" : other.title);
   }

   public CalendarEvent() {
   }

   /**
    * Null location, description, classification and calendarKey become empty strings, and a null
    * color leaves hasColor false with color 0. Title, rrule, duration, url and the raw dates are
    * stored as given, so they may be null.
    */
   public CalendarEvent(int id, CalendarAccount cal, String title, long start,
                        long end, boolean allDay, String rrule, String duration, String timeZoneId, String location, String description, Integer color,
                        String url, String rawStart, String rawEnd, long lastModified, int visibility, int responseStatus, String classification,
                        int kind, String calendarKey, boolean own, boolean guest, boolean hasAlarms) {
      this();
      eventId = id;
      calendar = cal;
      this.title = title;
      startMillis = start;
      endMillis = end;
      this.allDay = allDay;
      this.rrule = rrule;
      this.duration = duration;
      this.timeZoneId = timeZoneId;
      this.location = location != null ? location : "";
      this.description = description != null ? description : "";
      hasColor = color != null;
      // Unboxing happens only when hasColor is true, so a null color does not throw here.
      this.color = hasColor ? color : 0;
      this.url = url;
      this.rawStart = rawStart;
      this.rawEnd = rawEnd;
      this.lastModified = lastModified;
      this.visibility = visibility;
      this.responseStatus = responseStatus;
      this.classification = classification != null ? classification : "";
      this.kind = kind;
      this.calendarKey = calendarKey != null ? calendarKey : "";
      ownEvent = own;
      this.guest = guest;
      this.hasAlarms = hasAlarms;
      // Derive the end from the duration when no explicit end was given
      if(end == 0L && duration != null && duration.length() > 0) {
         // Example: duration "PT1H" parses to 3,600,000 ms, so an event starting at 1,000 ends at
         // 3,601,000.
         this.endMillis = parseDuration(this.duration) + start;
      }

      // The originals record the arguments rather than the derived end, so originalEnd stays 0
      // when the end came from the duration.
      this.originalStart = start;
      this.originalEnd = end;
      this.originalAllDay = allDay;
   }

   /**
    * Returns the same cached, mutable instance on every call until setTimes clears it. For all-day
    * events only hour and minute are zeroed; seconds and milliseconds are kept. Changing allDay
    * later does not rebuild the cache.
    */
   public final Calendar getStartCalendar () {
      if(startCalendar == null) {
         if(timeZone == null) {
            initTimeZone();
         }

         startCalendar = Calendar.getInstance(timeZone);
         startCalendar.setTimeInMillis(startMillis);
         if(allDay) {
            startCalendar.set(Calendar.HOUR_OF_DAY, 0);
            startCalendar.set(Calendar.MINUTE, 0);
         }
      }

      return startCalendar;
   }

   /**
    * Mirrors getStartCalendar for endMillis, with the same cache and the same all-day reset of
    * hour and minute.
    */
   public final Calendar getEndCalendar() {
      if(endCalendar == null) {
         if(timeZone == null) {
            initTimeZone();
         }

         endCalendar = Calendar.getInstance(timeZone);
         endCalendar.setTimeInMillis(endMillis);
         if(allDay) {
            endCalendar.set(Calendar.HOUR_OF_DAY, 0);
            endCalendar.set(Calendar.MINUTE, 0);
         }
      }

      return endCalendar;
   }

   /**
    * TimeZone.getTimeZone returns GMT for an id it does not recognise instead of throwing, so the
    * default zone is used only when the lookup itself throws.
    */
   private void initTimeZone () {
      try {
         timeZone = TimeZone.getTimeZone(timeZoneId);
      } catch (Exception e) {
         timeZone = TimeZone.getDefault();
      }
   }

   /**
    * Setting the field to null, not just emptying it, is what makes isShownIn fetch the attendees
    * again.
    */
   private void clearCachedAlarms () {
      if(cachedAlarms != null) {
         cachedAlarms.clear();
         cachedAlarms = null;
      }
   }

   /**
    * Kind 4 gets a "? " prefix. The condition reads as (eventId >= 0 and not simple yearly) or not
    * an exception, since && binds tighter than ||. Example: title "Birthday" with the exception
    * flag set, eventId -1, repeatCount 31 and an empty subtitle takes the else branch and yields
    * "Birthday (30)". The subtitle must be non-null.
    */
   public final String getDisplayTitle() {
      String prefix = "";
      String title;
      if(kind == 4) {
         prefix = "? ";
      }

      if (eventId >= 0 && !isSimpleYearly() || !exception) {
         if (exception && repeatCount - 1 > 0) {
            title = prefix
                    + this.title
                    + " ("
                    + (repeatCount - 1)
                    + ")"
                    + (subtitle.length() > 0 ? " " + subtitle
                    : "");
         } else {
            // Non-exceptions, and exceptions whose count would be 0 or less, show the plain title
            // and no subtitle.
            title = prefix + this.title;
         }
      } else {
         if (repeatCount > 1) {
            title = prefix + this.title + " (" + (repeatCount - 1) + ")" + (subtitle.length() > 0 ? " " + subtitle : "");
         } else {
            // A count of 1 or less adds no number, but a non-empty subtitle is still appended.
            title = prefix + this.title + (subtitle.length() > 0 ? " " + subtitle : "");
         }
      }

      return title;
   }

   /**
    * The event counts as hidden only while alarmsDisabled is false and the color source named by
    * colorKey is missing, has sync disabled or is not visible. With alarmsDisabled set, it is not
    * hidden.
    */
   public final boolean isHiddenIn(CalendarStore store) {
      boolean hidden = false;
      if(!alarmsDisabled) {
         CalendarInfo selector
            = CalendarStore.getSourceByName(colorKey);
         if (selector == null || !selector.isSyncEnabled() || !selector.isVisible()) {
            hidden = true;
         }
      }

      return hidden;
   }

   /** Sets start and end; the Calendars getStartCalendar/getEndCalendar hand out follow. */
   public final void setTimes(long start, long end) {
      startMillis = start;
      endMillis = end;
      // Dropping both caches makes the next getter build Calendars from the new values, so callers
      // holding an earlier Calendar must fetch it again. originalStart and originalEnd are left
      // unchanged.
      startCalendar = null;
      endCalendar = null;
   }

   public final long getStartMillis() {
      return startMillis;
   }

   public final long getEndMillis() {
      return endMillis;
   }

   public final String getLocation() {
      return location;
   }

   public final void setLocation(String loc) {
      location = loc != null ? loc : "";
   }

   public final TimeZone getTimeZone2() {
      // Callers get the same TimeZone object until setTimeZoneId resets it.
      if (timeZone == null) {
         initTimeZone();
      }
      return timeZone;
   }

   public final String getTimeZoneId() {
      return timeZoneId;
   }

   public final void setTimeZoneId(String id) {
      timeZoneId = id;
      // Clearing the resolved zone makes getTimeZone2 look up the new id. Calendar.setTimeZone
      // keeps a cached Calendar's instant and only changes how its fields read, so startMillis and
      // endMillis stay the same.
      timeZone = null;
      // Already created calendars must follow the new time zone
      if(startCalendar != null) {
         startCalendar.setTimeZone(getTimeZone2());
      }
      if(endCalendar != null) {
         endCalendar.setTimeZone(getTimeZone2());
      }
   }

   public final String getDescription() {
      return description;
   }

   public final void setDescription(String s) {
      description = (s != null) ? s : "";
   }

   public final boolean setCalendar(CalendarAccount calendar2) {
      // The attendee cache is dropped because isShownIn compares the event's calendar with the one
      // found through calendarKey.
      this.clearCachedAlarms();

      // Only a switch between calendars with different ids counts as a change and keeps the
      // previous calendar in oldCalendar; a first assignment or the same id clears both. calendar2
      // must be non-null whenever a calendar is already set, since its id is read.
      if (calendar != null && calendar.id != calendar2.id) {
         calendarChanged = true;
         oldCalendar = calendar;
      } else {
         calendarChanged = false;
         oldCalendar = null;
      }
      this.calendar = calendar2;
      return calendarChanged;
   }

   public final int getDays () {
      int days;

      // Local-only events without a start count as 1 day. All-day events count whole 24-hour
      // blocks, so 172,800,000 ms gives 2.
      if(localOnly && startMillis == 0L) {
         days = 1;
      } else if (allDay) {
         days = (int) ((endMillis - startMillis) / 86400000L);
      } else {
         long myStart = startMillis;

         if(localTimeZone == null) {
            localTimeZone = Calendar.getInstance().getTimeZone();
         }

         // The start's offset is applied to both ends
         int myStartOffset = localTimeZone.getOffset(myStart);
         long myStartCheck = (myStart + myStartOffset) / 86400000L;

         // The day numbers are floored and one is added. With offset 0, an event from 10:00 to
         // 11:00 gives 1, one from 23:00 to 01:00 the next day gives 1 - 0 + 1 = 2, and an end
         // exactly at midnight counts the following day.
         days = (int) ((myStartOffset + endMillis) / 86400000L - myStartCheck) + 1;
      }
      return (days);
   }

   /**
    * For all-day events the result is the end's day of year minus the given day's, wrapped by the
    * start year's length when negative and raised to 1 when zero. Timed events read the end in the
    * default zone and add one, so the given day itself is counted.
    */
   public final int getDayOffset (Calendar day) {
      int offset;

      if (allDay) {
         offset = getEndCalendar().get(Calendar.DAY_OF_YEAR)
                 - day.get(Calendar.DAY_OF_YEAR);

         if (offset < 0) {
            offset += getStartCalendar().getActualMaximum(
                    Calendar.DAY_OF_YEAR);
         }
      } else {
         int mday = day.get(Calendar.DAY_OF_YEAR);
         int myear = day.get(Calendar.YEAR);
         Calendar cal = Calendar.getInstance();
         cal.setTimeInMillis(endMillis);
         int yday = cal.get(Calendar.DAY_OF_YEAR);
         int yyear = cal.get(Calendar.YEAR);
         // An end exactly at midnight belongs to the previous day
         if (cal.get(Calendar.HOUR_OF_DAY) == 0
                 && cal.get(Calendar.MINUTE) == 0
                 && cal.get(Calendar.SECOND) == 0
                 && cal.get(Calendar.MILLISECOND) == 0) {
            yday--;
         }

         int yearSpan = Math.abs(yyear - myear);

         // Spans of more than 100 years are not counted
         if (yearSpan > 100) {
            offset = 0;
         } else {
            // Adds the given day's year length while the end falls on an earlier day of year in a
            // later year. Example: a day 364 and an end on day 2 of the next year, in a non-leap
            // year, give 2 + 365 = 367, so the offset is 367 - 364 + 1 = 4.
            while (yday < mday && yyear > myear) {
               yday += day.getActualMaximum(Calendar.DAY_OF_YEAR);
            }

            offset = yday - mday + 1;
         }
      }

      // Applies only to all-day events, whose branch has no +1, so an end on the given day still
      // yields 1.
      if (allDay && offset == 0) {
         offset = 1;
      }

      return offset;
   }

   private static int daysBetween(Calendar startCal, Calendar endCal, boolean allDay) {
      int offset;

      // All-day spans count floored 24-hour blocks. Timed spans compare only day-of-year values,
      // so the year of each Calendar is not read and a single wrap by the start year's length is
      // applied.
      if (allDay) {
         offset = (int)((endCal.getTimeInMillis() - startCal.getTimeInMillis()) / 86400000L);
      }
      else {
         int mday = startCal.get(Calendar.DAY_OF_YEAR);
         Calendar cal = endCal;
         int yday = cal.get(Calendar.DAY_OF_YEAR);
         // An end exactly at midnight belongs to the previous day
         if (cal.get(Calendar.HOUR_OF_DAY) == 0
                 && cal.get(Calendar.MINUTE) == 0
                 && cal.get(Calendar.SECOND) == 0
                 && cal.get(Calendar.MILLISECOND) == 0) {
            yday--;
         }

         int daySpan = Math.abs(yday - mday);

         if (daySpan > 36500) {
            offset = 0;
         } else {
            // Example: a start on day 365 of a non-leap year and an end on day 1 give 1 + 365 =
            // 366 and an offset of 2. An end at midnight on day 1 first drops to 0, then wraps to
            // 365 and gives 1.
            while (yday < mday) {
               yday += startCal.getActualMaximum(Calendar.DAY_OF_YEAR);
            }

            offset = yday - mday + 1;
         }
      }

      // An all-day span shorter than one day, such as a start equal to the end, counts as 1.
      if (allDay && offset == 0) {
         offset = 1;
      }

      return offset;
   }

   /**
    * @param utcMillis shift applied to both start and end before counting the days
    */
   public final int dayOffsetAt(long utcMillis) {
      // Both Calendars use the default zone, so the shift changes which local day each instant
      // lands on before daysBetween counts them.
      Calendar startCal = Calendar.getInstance();
      Calendar endCal = Calendar.getInstance();

      startCal.setTimeInMillis(startMillis + utcMillis);
      endCal.setTimeInMillis(endMillis + utcMillis);

      return daysBetween(startCal, endCal, allDay);
   }

   public final int getDurationSeconds () {
      // Seconds between start and end, truncated toward zero and narrowed to int; one hour gives
      // 3600.
      return (int) ((endMillis - startMillis) / 1000L);
   }

   public static String toIcalDuration(long startLong, long endLong, boolean allDay) {
      // All-day spans become whole days through daysBetween, so two days give "P2D" and a zero
      // span gives "P1D". Timed spans become seconds, so one hour gives "P3600S".
      Calendar startCal = Calendar.getInstance();
      Calendar endCal = Calendar.getInstance();

      startCal.setTimeInMillis(startLong);
      endCal.setTimeInMillis(endLong);

      if (allDay)
         return "P" + daysBetween(startCal, endCal, allDay) + "D";
      else
         return "P" + (endLong - startLong) / 1000L + "S";
   }

   public final int getSpanDays() {
      // Counts the calendar days from start to end inclusive in the event's zone, wrapping once by
      // the start year's length. Example: day 365 to day 1 in a non-leap year gives 1 + 365 - 365
      // + 1 = 2. Unlike daysBetween, an end at midnight is not moved back a day.
      int start = getStartCalendar().get(Calendar.DAY_OF_YEAR);
      int end = getEndCalendar().get(Calendar.DAY_OF_YEAR);

      if (start > end) {
         end += getStartCalendar().getActualMaximum(Calendar.DAY_OF_YEAR);
      }

      return end - start + 1;
   }

   public final boolean isSimpleYearly() {
      // True for an interval-1 YEARLY rule with at most one month and one month-day, where a comma
      // marks a list. frequency must be non-null.
      return
         frequency.equals("YEARLY")
            &&
            (byMonth == null || !byMonth.contains(","))
            &&
            (byMonthDay == null || !byMonthDay.contains(","))
            &&
            interval == 1;
   }

   public final boolean isConfidential() {
      // A non-empty classification must be numeric, since Integer.valueOf throws
      // NumberFormatException otherwise; "2" is the only value that returns true.
      return classification.length() > 0 && Integer.valueOf(classification).intValue() == 2;
   }

   public final boolean isDeclined() {
      return kind == 2;
   }

   /**
    * Filters in stages, all of which must pass. First the event must be enabled and its calendar
    * shown, or showOff set, or the calendar id negative while contact birthdays are shown. Next
    * comes an optional duplicate-invitation check, then the visibility, confidential/declined and
    * alarm-time rules.
    */
   public final boolean isShownIn(Context cntx, boolean nextAlarmRelevant, boolean requireVisible, boolean incDeclined, boolean showOff, CalendarStore store) {
      if (enabled && (!calendar.isHidden() || showOff || calendar.id < 0 && PersonalCalendarMain.showContactBirthdays)) {
         if(CalendarStore.hideDoubleInvitations) {
            boolean excludeFromProviderEphemeralOmission = false;
            // The attendee list is fetched only for events flagged hasAlarms, and only while no
            // cached list exists.
            if (this.hasAlarms) {
               if (cachedAlarms == null) {
                  cachedAlarms = new ArrayList<>();
                  cachedAlarms = CalendarStore.getAttendees2(cntx, this.eventId);
               }

               if (cachedAlarms.size() == 0) {
                  // An empty list clears hasAlarms, which also drops the cache, so later calls
                  // skip the fetch altogether.
                  this.setHasAlarms(false);
               } else if (this.calendarKey != null) {
                  // If calendarKey names a different calendar known to the store and the kind is 1
                  // or 2, the event is treated as a duplicate and not shown.
                  CalendarAccount keyCalendar = store.findCalendar(this.calendarKey);
                  if (keyCalendar != null && keyCalendar.id != this.calendar.id
                        && (this.kind == 1 || this.kind == 2)) {
                     excludeFromProviderEphemeralOmission = true;
                  }
               }
            }

            if (excludeFromProviderEphemeralOmission) {
               return false;
            }
         }
         // Visibility 1 hides the event only when requireVisible is set and the event is not
         // local-only. Confidential and declined events pass only with incDeclined. With
         // nextAlarmRelevant set, an alarmTime other than -1 rejects the event unless it is in
         // calendar id -1 while birthdays are shown.
         if (localOnly || !requireVisible || visibility != 1)
            if (incDeclined || (!isConfidential() && !isDeclined()))
               if(alarmTime == -1L || !nextAlarmRelevant || (calendar.id == -1 && PersonalCalendarMain.showContactBirthdays))
                  return true;
      }

      return false;
   }

   public final void addRecurrenceDate (long date, int method) {
      if (recurrenceDates == null) {
         recurrenceDates = new ArrayList<>();
         recurrenceDateTypes = new ArrayList<>();
      }

      // Duplicates are appended rather than merged; later lookups use the first matching date.
      recurrenceDates.add(date);
      recurrenceDateTypes.add(method);
   }

   public final void copyRecurrenceDates(CalendarEvent recur) {
      // Appends the other event's dates and types to this event's lists. Copying from itself is
      // skipped, since the loop re-reads size() and would keep growing the list it reads. Empty
      // lists are created even when the source has none.
      if (this != recur) {
         if (recurrenceDates == null) {
            recurrenceDates = new ArrayList<>();
            recurrenceDateTypes = new ArrayList<>();
         }
         if (recur.recurrenceDates != null)
            for (int i = 0; i < recur.recurrenceDates.size(); i++) {
               recurrenceDates.add(recur.recurrenceDates.get(i));
               recurrenceDateTypes.add(recur.recurrenceDateTypes.get(i));
            }
      }
   }

   /**
    * True when either raw date text is non-empty; null counts as empty.
    */
   public final boolean hasRawDates () {
      return (rawStart != null && rawStart.length() > 0)
            || (rawEnd != null && rawEnd.length() > 0);
   }

   public final boolean hasRecurrenceDate(long dtstart) {
      // dtstart is boxed to Long, so only an exact millisecond match counts.
      return recurrenceDates != null && recurrenceDates.contains(dtstart);
   }

   public final boolean isExcludedDate(long dtstart) {
      // Uses the first entry for that date. Type 2 means excluded; any other type, or a date not
      // in the list, means not excluded.
      if (recurrenceDates != null && recurrenceDates.contains(dtstart)) {
         int index = recurrenceDates.indexOf(dtstart);
         return ((Integer) recurrenceDateTypes.get(index)).intValue() == 2;
      } else {
         return false;
      }
   }

   public final boolean hasRecurrenceDates() {
      return recurrenceDates != null && recurrenceDates.size() > 0;
   }

   public final String getRecurrenceDatesString() {
      // Formats every extra date as yyyyMMdd'T'HHmmss in the start Calendar's zone and joins them
      // with commas after "<zone id>;". With no list, or an empty one, the result is empty.
      String result = "";
      if (recurrenceDates != null) {
         TimeZone tz = getStartCalendar().getTimeZone();

         Calendar cal = Calendar.getInstance();
         cal.setTimeZone(tz);
         SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
         dateFormat.setTimeZone(tz);
         for (Long dtstart : (ArrayList<Long>) recurrenceDates) {
            cal.setTimeInMillis(dtstart);
            result += "," + dateFormat.format(cal.getTime());
         }

         if (result.length() > 0) {
            // Prefix with the time zone id and drop the leading comma
            result = (tz != null ? tz.getID() + ";" : "") + result.substring(1, result.length());
         }
      }

      return result;
   }

   /**
    * Fields not assigned here keep their defaults in the copy. These include the cached Calendars,
    * the resolved zone, the attendee cache, dirty, sortOrder, sourceUrl, byMinute and most
    * *Changed flags.
    */
   @Override
   public Object clone() {
      CalendarEvent event;

      try {
         super.clone();
      } catch (CloneNotSupportedException e) {
         e.printStackTrace();
      }

      event = new CalendarEvent();

      event.eventId = this.eventId;
      event.calendar = this.calendar;
      event.title = this.title;
      event.startMillis = this.startMillis;
      event.endMillis = this.endMillis;
      event.rrule = this.rrule;
      event.duration = this.duration;
      event.allDay = this.allDay;
      event.originalAllDay = this.originalAllDay;
      event.timeZoneId = this.timeZoneId;
      event.location = this.location;
      event.description = this.description;
      event.visibility = this.visibility;
      event.responseStatus = this.responseStatus;
      event.classification = this.classification;
      event.classificationChanged = this.classificationChanged;
      event.kind = this.kind;
      event.calendarKey = this.calendarKey;
      event.ownEvent = this.ownEvent;
      event.guest = this.guest;
      event.hasAlarms = this.hasAlarms;
      event.frequency = this.frequency;
      event.interval = this.interval;
      event.byDay = this.byDay;
      event.byMonthDay = this.byMonthDay;
      event.byMonth = this.byMonth;
      event.weekStart = this.weekStart;
      event.byHour = this.byHour;
      event.until = this.until;
      event.bySetPos = this.bySetPos;
      event.exception = this.exception;
      event.selected = this.selected;
      if(this.recurrenceDates != null) {
         // The date lists get their own ArrayList holding the same boxed values, so adding to the
         // copy's list leaves the source alone. calendar and recurrenceCalendar stay shared
         // references.
         event.recurrenceDates = (ArrayList) this.recurrenceDates.clone();
      }

      if(this.recurrenceDateTypes != null) {
         event.recurrenceDateTypes = (ArrayList) this.recurrenceDateTypes.clone();
      }

      event.recurrenceCalendar = this.recurrenceCalendar;
      event.repeatCount = this.repeatCount;
      event.count = this.count;
      event.syncVersion = this.syncVersion;
      event.taskState = this.taskState;
      event.percentComplete = this.percentComplete;
      event.encrypted = this.encrypted;
      event.uid = this.uid;
      event.etag = this.etag;
      event.syncToken = this.syncToken;
      event.url = this.url;
      event.rawStart = this.rawStart;
      event.rawEnd = this.rawEnd;
      event.lastModified = this.lastModified;
      event.visible = this.visible;
      event.originalStart = this.originalStart;
      event.originalEnd = this.originalEnd;
      event.localId = this.localId;
      event.remoteId = this.remoteId;
      event.parentId = this.parentId;
      event.originalId = this.originalId;
      event.lastSync = this.lastSync;
      event.syncState = this.syncState;
      event.exceptionId = this.exceptionId;
      event.color = this.color;
      event.hasColor = this.hasColor;
      event.colorLocked = this.colorLocked;
      event.alarmsDisabled = this.alarmsDisabled;
      event.colorKey = this.colorKey;
      event.subtitle = this.subtitle;
      if(this.alarms != null) {
         // Alarms likewise get a new list that holds the same element objects.
         event.alarms = new ArrayList<>();
         event.alarms.addAll(this.alarms);
      } else {
         event.alarms = null;
      }

      event.sticky = this.sticky;
      event.localOnly = this.localOnly;
      event.repeatValue = this.repeatValue;
      event.repeatKind = this.repeatKind;

      event.syncData1 = this.syncData1;
      event.syncData2 = this.syncData2;
      event.syncData3 = this.syncData3;
      event.syncData4 = this.syncData4;
      event.priority = this.priority;

      event.checked = this.checked;
      event.expanded = this.expanded;

      event.iconKey = this.iconKey;
      event.iconType = this.iconType;
      event.syncCode = this.syncCode;

      event.alarmTime = this.alarmTime;
      event.enabled = this.enabled;

      return event;
   }

   /**
    * Parses an iCalendar duration such as "P1W", "P2DT3H" or "-PT15M".
    * @return Duration in milliseconds or 0 when the input is null or does not start with "P".
    */
   public static long parseDuration(String duration) {
      // Strips an optional sign, then reads weeks, days, hours, minutes and seconds in that order,
      // each only when at least one character comes before its letter. Example: "-PT15M" has no W
      // or D, skips past the T, reads 15 minutes = 900,000 and returns -900,000. "P2DT3H" gives 2
      // × 86,400,000 + 3 × 3,600,000 = 183,600,000. Seconds may be fractional, so "PT1.5S" gives
      // 1,500.
      long result = 0L;
      if (duration == null) {
         System.err.println("parseDurationString: duration is null");
      } else {
         if (duration.startsWith("+")) {
            duration = duration.substring(1);
         }

         int sign;
         if (duration.startsWith("-")) {
            duration = duration.substring(1);
            sign = -1;
         } else {
            sign = 1;
         }

         // Text that does not start with P after the sign yields 0.
         if (duration.startsWith("P")) {
            String rest = duration.substring(1);
            int weekPos = rest.indexOf("W");
            long millis;
            boolean hadWeeks;
            // A week part ends parsing unless a T follows it, so "P1W" returns 604,800,000
            // straight away.
            if (weekPos > 0) {
               String weeks = rest.substring(0, weekPos);
               int timePos = weeks.indexOf("T");
               if (timePos >= 0) {
                  weeks = weeks.substring(timePos + 1);
               }
               // The number text must be a plain integer; anything else makes Integer.valueOf
               // throw NumberFormatException, which is not caught here.
               millis = Integer.valueOf(weeks).intValue() * 86400000L * 7L;
               if (rest.length() <= weekPos) {
                  return millis * sign;
               }
               String afterWeeks = rest.substring(weekPos + 1);
               if (!afterWeeks.startsWith("T")) {
                  return millis * sign;
               }
               rest = afterWeeks.substring(1);
               hadWeeks = true;
            } else {
               millis = 0L;
               hadWeeks = false;
            }

            int dayPos = rest.indexOf("D");
            boolean hadDays;
            if (dayPos > 0) {
               String days = rest.substring(0, dayPos);
               int timePos = days.indexOf("T");
               if (timePos >= 0) {
                  days = days.substring(timePos + 1);
               }
               millis += Integer.valueOf(days).intValue() * 86400000L;
               if (rest.length() <= dayPos) {
                  return millis * sign;
               }
               String afterDays = rest.substring(dayPos + 1);
               // Days without a following time part end the parse, so "P3D" returns 259,200,000.
               if (!afterDays.startsWith("T")) {
                  return millis * sign;
               }
               rest = afterDays.substring(1);
               hadDays = true;
            } else {
               hadDays = false;
            }

            if (!hadDays && !hadWeeks) {
               // With neither weeks nor days, the time part starts after the T. If there is no T,
               // indexOf gives -1 and the whole text is kept.
               rest = rest.substring(rest.indexOf("T") + 1);
            }

            int hourPos = rest.indexOf("H");
            if (hourPos > 0) {
               millis += Integer.valueOf(rest.substring(0, hourPos)).intValue() * 3600000L;
               if (rest.length() <= hourPos) {
                  return millis * sign;
               }
               rest = rest.substring(hourPos + 1);
            }

            int minutePos = rest.indexOf("M");
            if (minutePos > 0) {
               millis += Integer.valueOf(rest.substring(0, minutePos)).intValue() * 60000L;
               if (rest.length() <= minutePos) {
                  return millis * sign;
               }
               rest = rest.substring(minutePos + 1);
            }

            int secondPos = rest.indexOf("S");
            if (secondPos > 0) {
               millis += (long) (Double.valueOf(rest.substring(0, secondPos)) * 1000.0);
               if (rest.length() <= secondPos) {
                  return millis * sign;
               }
               rest.substring(secondPos + 1);
            }

            result = millis * sign;
         }
      }
      return result;
   }

   /**
    * Parses the UNTIL value of the recurrence rule; date-only forms end at 23:59:59.
    */
   protected final Date getUntilDate() {
      // Returns null for an empty or unparsable UNTIL. DateFormat.parse(String) may stop before
      // the end of the text, so within each style the forms with a time part are tried before the
      // date-only form that would match their first characters.
      Date date = null;
      if (until != null && until.length() != 0) {
         String[] patterns = {"yyyyMMdd'T'HHmmss'Z'", "yyyyMMdd'T'HHmmss", "yyyyMMdd HHmmss'Z'", "yyyyMMdd",
                 "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd HH:mm", "yyyy-MM-dd HH:mm'Z'", "yyyy-MM-dd HH:mm:ss.SSS'Z'",
                 "yyyy-MM-dd", "dd-MM-yyyy"};
         SimpleDateFormat format = new SimpleDateFormat();
         format.setTimeZone(TimeZone.getTimeZone("UTC"));
         int index = 0;
         boolean parsed = false;
         Date parsedDate = null;
         while (!parsed && index < 10) {
            format.applyPattern(patterns[index]);
            // Date-only patterns (indexes 3, 8 and 9) are read in the default zone for timed
            // events and in UTC for all-day ones; every other pattern is read in UTC.
            format.setTimeZone(!allDay && (index == 3 || index == 8 || index == 9) ? TimeZone.getDefault() : TimeZone.getTimeZone("UTC"));
            try {
               parsedDate = format.parse(until);
               if (index == 3 || index == 8 || index == 9) {
                  // Date-only values are moved to 23:59:59 so the whole last day is included; the
                  // deprecated Date setters work in the default zone.
                  parsedDate.setHours(23);
                  parsedDate.setMinutes(59);
                  parsedDate.setSeconds(59);
               }
               parsed = true;
            } catch (ParseException e) {
               index++;
            }
         }
         if (!parsed) {
            System.err.println("Error parsing UNTIL string: " + until);
         } else {
            date = parsedDate;
         }
      }
      return date;
   }

   public final void clearAlarms() {
      // Empties the list but keeps the object, so hasAlarmList becomes false while getAlarms still
      // returns the same list.
      if(alarms != null) {
         alarms.clear();
      }
   }

   public final void addAlarm(GridCell alarm) {
      if(alarms == null) {
         alarms = new ArrayList<>();
      }

      alarms.add(alarm);
   }

   public final void addAlarms(ArrayList nextReminders) {
      if(alarms == null) {
         alarms = new ArrayList<>();
      }

      alarms.addAll(nextReminders);
   }

   public final boolean hasAlarmList() {
      // Reflects the in-memory alarm list and is independent of the hasAlarms flag.
      return alarms != null && !alarms.isEmpty();
   }

   public final ArrayList getAlarms() {
      // Returns the internal list itself, or null before any alarm was added, so a caller's
      // changes affect this event.
      return alarms;
   }

   public final boolean isLocalOnly() {
      // Derived from a negative eventId, independent of the public localOnly field.
      return eventId < 0;
   }

   public final boolean needsSync(boolean pendingEmailJustDetermined) {
      // True when any sync-relevant marker is present: an own color, a local-only event of
      // repeatKind 0, a non-empty color key, a type-0 icon whose key, type or pending state
      // changed, disabled alarms, an exception id, or a recurrence change. Since exceptionId != -1
      // already returns true, the last term makes recurChanged enough on its own.
      return hasColor
         || localOnly && repeatKind == 0
         || colorKey != null
            && colorKey.length() > 0
         || iconType == 0
            && (iconKeyChanged || iconTypeChanged || pendingEmailJustDetermined)
         || alarmsDisabled
         || exceptionId != -1
         || recurChanged && exceptionId == -1;
   }

   public final boolean getSelected() {
      return selected;
   }

   public final boolean getException() {
      return exception;
   }

   public final void setSelected(boolean selected) {
      // selectionChanged tells only whether the latest call changed the value; setting the same
      // value resets it to false.
      if (this.selected != selected) {
         selectionChanged = true;
         this.selected = selected;
      } else {
         selectionChanged = false;
      }
   }

   public final void setException(boolean exception) {
      // recurChanged follows the latest call like selectionChanged, while recurDirty, once set
      // here, is not cleared by this method.
      if (this.exception != exception) {
         recurChanged = true;
         recurDirty = true;
         this.exception = exception;
      } else {
         recurChanged = false;
      }
   }

   public final String getColorKey() {
      return colorKey;
   }

   public final void setColorKey(String key) {
      // A null key leaves a null or empty current key as it is and reports no change. Example: ""
      // to "work" stores the key and sets the flag, "work" to null stores null and sets it, and
      // "work" to "work" clears it.
      if (this.colorKey == null) {
         if (key == null) {
            colorKeyChanged = false;
         } else {
            this.colorKey = key;
            colorKeyChanged = true;
         }
      } else if (!this.colorKey.equals(key)) {
         if (this.colorKey.length() == 0 && key == null) {
            colorKeyChanged = false;
         } else {
            this.colorKey = key;
            colorKeyChanged = true;
         }
      } else {
         colorKeyChanged = false;
      }
   }

   public final String getClassification() {
      return classification;
   }

   public final void setClassification (int classification2) {
      // The number is stored as its decimal string, so an empty current value counts as changed
      // for any input, e.g. "" with 0 becomes "0".
      if (!this.classification.equals(String.valueOf(classification2))) {
         classificationChanged = true;
      } else {
         classificationChanged = false;
      }
      this.classification = String.valueOf(classification2);
   }

   public final int getPriority () {
      return priority;
   }

   public final void setPriority(int priority2) {
      if (priority2 != priority) {
         priorityChanged = true;
      } else {
         priorityChanged = false;
      }

      priority = priority2;
   }

   public final int getVisibility () {
      return visibility;
   }

   public final void setVisibility (int visibility) {
      this.visibility = visibility;
   }

   public final boolean getEncrypted () {
      return encrypted;
   }

   public final void setEncrypted (boolean encrypted) {
      this.encrypted = encrypted;
   }

   public final void setKind(int kind) {
      // Dropping the attendee cache matters because isShownIn's duplicate check depends on kinds 1
      // and 2; kindChanged reflects only the latest call.
      clearCachedAlarms();

      if (kind != this.kind) {
         kindChanged = true;
      } else {
         kindChanged = false;
      }
      this.kind = kind;
   }

   public final int getKind() {
      return kind;
   }

   public final void setHasAlarms(boolean hasAlarms) {
      // The cache is dropped even when the value stays the same, and alarmsChanged is only set to
      // true here, never reset.
      clearCachedAlarms();

      if (this.hasAlarms != hasAlarms) {
         this.hasAlarms = hasAlarms;
         alarmsChanged = true;
      }
   }

   public final boolean getHasAlarms() {
      return hasAlarms;
   }

   public final boolean isEditable() {
      // Requires a non-null calendarKey and a set calendar. The key must match the calendar's
      // owner or account name ignoring case, or the event must be the user's own or local-only.
      return calendarKey != null
         && (calendarKey.equalsIgnoreCase(calendar.ownerAccount)
            || calendarKey.equalsIgnoreCase(calendar.accountName)
            || ownEvent
            || localOnly
         );
   }

   public final boolean isGuest() {
      // calendarKey must be non-null here, unlike in isEditable, which checks it first.
      return calendarKey.equalsIgnoreCase(calendar.ownerAccount)
            || guest;
   }

   public final boolean isNewServer() {
      return calendar.accessLevel >= 400;
   }

   public final int getDisplayColor() {
      // Confidential or declined events show light grey (224, 224, 224); otherwise the raw color
      // field is returned without resolveColor's fallbacks.
      return isConfidential() || isDeclined() ? Color.rgb(224, 224, 224)
            : color;
   }

   public final int getColor() {
      return color;
   }

   public final void setColorValue(int color2) {
      setColorWithFlag(color2, false);
   }

   public final void setColorWithFlag(int color2, boolean keepChange) {
      // keepChange true updates the color without marking it changed, and since the flag is only
      // ever set here, an earlier true value survives. hasColor is not touched, so resolveColor
      // ignores the new value while hasColor is false.
      if (color2 != color && !keepChange) {
         colorChanged = true;
      }
      color = color2;
   }

   public final int getContrastColor(CalendarStore mgr, boolean addPound) {
      // Returns -1, which read as an ARGB int is opaque white, when addPound is false. Otherwise
      // brightness is the square root of 0.241 R² + 0.691 G² + 0.068 B² of the resolved color:
      // yellow (255, 255, 0) scores about 246 and gets black, while blue (0, 0, 255) scores about
      // 66 and gets white.
      int result = -1;
      if (addPound) {
         int brightness;

         int backgroundColor = resolveColor(mgr);

         brightness = (int) Math
               .sqrt(Color.red(backgroundColor) * Color.red(backgroundColor)
                     * .241
                     + Color.green(backgroundColor)
                     * Color.green(backgroundColor) * .691
                     + Color.blue(backgroundColor)
                     * Color.blue(backgroundColor) * .068);

         result = (brightness >= 170) ? Color.BLACK : Color.WHITE;
      }

      return result;
   }

   public final int getTextColor(CalendarStore mgr) {
      int iconColor = resolveColor(mgr);

      // Same brightness measure with a threshold of 180. Light colors give black and darker ones
      // return the color itself, e.g. mid grey (128, 128, 128) scores 128 and is returned
      // unchanged.
      int iconBrightness = (int) (Math.sqrt(Color.red(iconColor)
            * Color.red(iconColor)
            * .241
            + Color.green(iconColor)
            * Color.green(iconColor)
            * .691
            + Color.blue(iconColor)
            * Color.blue(iconColor) * .068));

      // Light colors are drawn as black text
      return iconBrightness >= 180 ? Color.BLACK : iconColor;
   }

   public final boolean hasUsableColor (CalendarStore mgr) {
      // A locked own color is usable; otherwise only a color source found through colorKey that is
      // visible counts, and the calendar's own color is not considered.
      if (!hasColor || !colorLocked) {
         CalendarInfo key = CalendarStore.getSourceByName(colorKey);
         return key != null && key.isVisible();
      } else {
         return true;
      }
   }

   public final void setColorLocked(boolean locked) {
      // Toggling the lock counts as a color change; the flag is only set here, never cleared.
      if (colorLocked != locked) {
         colorChanged = true;
      }
      colorLocked = locked;
   }

   public final boolean getColorLocked() {
      return colorLocked;
   }

   public final void setAlarmsDisabled(boolean alarmsDisabled2) {
      if (alarmsDisabled2 != alarmsDisabled) {
         this.alarmsDisabledChanged = true;
      }
      alarmsDisabled = alarmsDisabled2;
   }

   public final boolean getAlarmsDisabled() {
      return alarmsDisabled;
   }

   // Own color if set, else the color category's, else the calendar's; declined events are grey
   public final int resolveColor(CalendarStore mgr) {
      // The declined grey overrides even an own color, and the final rgb call forces full alpha.
      int result = color;
      if (!this.hasColor) {
         CalendarInfo key = CalendarStore.getSourceByName(this.colorKey);
         if (key != null) {
            result = key.getColor();
         } else {
            result = calendar.getColor();
         }
      }
      if (kind == 2) {
         result = Color.LTGRAY;
      }
      return Color.rgb(Color.red(result), Color.green(result),
            Color.blue(result));
   }

   public final String getIconKey() {
      return iconKey;
   }

   public final int getIconType() {
      return iconType;
   }

   public final Bitmap getIcon(CalendarStore mgr) {
      return loadIcon(mgr.context, iconKey, iconType);
   }

   /**
    * Type 0 keys must be numeric and index built-in resources below 76. Type 1 keys are parsed as
    * integers and looked up in CalendarStore.eventCache; type 2 keys are looked up as strings in
    * CalendarStore.calendarIdMap. A missing entry, a caught lookup exception, an unknown type or
    * NO_ICON gives null.
    */
   public static Bitmap loadIcon(Context context, String key, int type) {
      if (!NO_ICON.equals(key)) {
         switch (type) {
            case 0:
               if (key != null) {
                  int index = Integer.valueOf(key);
                  if (index < 76) {
                     // Built-in icon resource
                     return BitmapFactory.decodeResource(context.getResources(),
                           IconResIds.ids[Integer.valueOf(key).intValue()].intValue());
                  }
               }
               return null;
            case 1:
               try {
                  // User imported icon
                  IconEntry iconEntry = (IconEntry) CalendarStore.eventCache.get(Integer.valueOf(key));
                  if (iconEntry != null) {
                     return BitmapFactory.decodeFile(iconEntry.path);
                  }
                  // break leaves the switch for the final null return, so type 1 does not fall
                  // into type 2.
                  break;
               } catch (Exception e) {
                  break;
               }
            case 2:
               try {
                  IconEntry iconEntry = (IconEntry) CalendarStore.calendarIdMap.get(key);
                  if (iconEntry != null) {
                     return BitmapFactory.decodeFile(iconEntry.path);
                  }
                  break;
               } catch (Exception e) {
                  break;
               }
            default:
               break;
         }
      }

      return null;
   }

   public final void setIcon(String key, int type) {
      // A null key is ignored entirely, type included; this method only sets the two change flags
      // and never clears them.
      if (key != null) {
         if (!iconKey.equals(key)) {
            iconKeyChanged = true;
         }

         if(iconType != type) {
            iconTypeChanged = true;
         }

         iconKey = key;
         iconType = type;
      }
   }

   public final boolean matchesRepeatRule() {
      boolean valid;
      // Kind 0 needs value 2, kind 3 needs 2 or more, and every other kind, including the default
      // -1, needs 1.
      switch (repeatKind) {
         case 0:
            valid = repeatValue == 2;
            break;
         case 3:
            valid = repeatValue >= 2;
            break;
         default:
            valid = repeatValue == 1;
            break;
      }
      return valid;
   }

   public final String getRepeatLabel (Resources res) {
      String[] labels;
      // repeatValue indexes the chosen string array directly, so it must be within that array's
      // bounds; unknown kinds give an empty string.
      switch (repeatKind) {
         case 0:
            labels = res.getStringArray(ResourceIds.dailyRepeatLabels);
            break;
         case 1:
            labels = res.getStringArray(ResourceIds.monthlyRepeatLabels);
            break;
         case 2:
            labels = res.getStringArray(ResourceIds.yearlyRepeatLabels);
            break;
         case 3:
            labels = res.getStringArray(ResourceIds.weeklyRepeatLabels);
            break;
         default:
            return "";
      }
      return labels[repeatValue];
   }

   /**
    * Converts the exact repeat value into a grouped value.
    */
   public final int getRepeatBase() {
      int repeatValue = 0;
      // Kinds 0 and 3 keep the value, kinds 1 and 2 map any non-zero value to 2 and keep 0, and
      // other kinds give 0; for example, kind 1 with value 5 gives 2.
      switch (repeatKind) {
         case 0:
            repeatValue = this.repeatValue;
            break;
         case 1:
            if (this.repeatValue != 0) {
               repeatValue = 2;
            }
            break;
         case 2:
            if (this.repeatValue != 0) {
               repeatValue = 2;
            }
            break;
         case 3:
            repeatValue = this.repeatValue;
            break;
         default:
            break;
      }
      return repeatValue;
   }

   /**
    * Compares identity, timing, text and status fields, but not color, icon or recurrence rule
    * fields. description, location and classification are read on this side, so they must be
    * non-null, as the constructor and setters keep them. A null calendarKey matches only a null
    * calendarKey.
    */
   @Override
   public boolean equals (Object o) {
      boolean result = true;
      if (!(o instanceof CalendarEvent)) {
         result = false;
      } else if (o == this) {
         return true;
      } else {
         final CalendarEvent event = (CalendarEvent) o;
         result = eventId == event.eventId
            && (title == null ? event.title == null : title.equals(event.title))
            && startMillis == event.startMillis
            && endMillis == event.endMillis
            && allDay == event.allDay
            && visibility == event.visibility
            && responseStatus == event.responseStatus
            && description.equals(event.description)
            && location.equals(event.location)
            && (timeZoneId == null ? event.timeZoneId == null : timeZoneId.equals(event.timeZoneId))
            && this.classification.equals(event.classification)
            && kind == event.kind
            && hasAlarms == event.hasAlarms
            && originalStart == event.originalStart
            && originalEnd == event.originalEnd
            && (rawStart == null ? event.rawStart == null : rawStart.equals(event.rawStart))
            && (rawEnd == null ? event.rawEnd == null : rawEnd.equals(event.rawEnd))
            && lastModified == event.lastModified
            && (calendarKey == null ? calendarKey == event.calendarKey
               : calendarKey.equals(event.calendarKey));
      }
      return result;
   }

   /**
    * Uses only eventId, title and startMillis, all of which equals also compares, so equal events
    * hash alike; startMillis is cut to its low 32 bits. Example: id 0, null title and start 0 give
    * (0 + 217) × 31 = 6,727, then 6,727 × 31 = 208,537.
    */
   @Override
   public int hashCode() {
      int result = (eventId + 217) * 31;
      result = ((title == null ? 0 : title.hashCode()) + result) * 31;
      return result + (int) this.startMillis;
   }

   /** Debug description: title prefix, id, start date and time zone offset. */
   @Override
   public String toString() {
      // title must be non-null here, and the start Calendar is built as a side effect if it is not
      // cached. The date is formatted in the default zone, while the printed offset is the event
      // zone's raw offset in whole hours without daylight saving, e.g. 5,400,000 ms prints 1.
      String as = this.title.substring(0, Math.min(2, this.title.length()));
      as += "(id=" + this.eventId + ")";

      String dateAsString = new SimpleDateFormat("dd.MM.yyyy HH:mm").format(this.getStartCalendar().getTime());
      as += ": dateStart=" + dateAsString + " (" + this.getStartCalendar().getTimeInMillis() + ")";

      as += "   dtstart=" + startMillis;
      as += "   offset="
         + (this.getStartCalendar().getTimeZone().getRawOffset() / 3600000) + " h";

      return as;
   }
}
