/*
 * Drives CalendarStore against the calendar provider that CalendarFixture registers, and checks
 * each job both in the provider's own rows and in the store's day maps. setUp fixes the default
 * zone to UTC, creates one owner-level calendar and computes the first midnight of next month.
 * Every event a test creates therefore lies a whole number of days and hours after that point,
 * inside the loaded window. A typical test inserts rows through the fixture, calls queryEvents to
 * fill the day maps, acts through the store, then checks with count, rows and instances. Files
 * from the export and report jobs are read back from external storage.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.CalendarFixture.calendar;
import static unnamed.CalendarFixture.count;
import static unnamed.CalendarFixture.event;
import static unnamed.CalendarFixture.instances;
import static unnamed.CalendarFixture.rows;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The store's jobs, run through CalendarStore on the calendar provider stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CalendarStoreTest {
    static final long HOUR = 3600000L;
    static final long DAY = 24 * HOUR;

    Context ctx;
    CalendarStore store;
    /**
     * Row id of the Work calendar; the store takes ids as int, so tests cast it.
     */
    long work;
    /** Midnight UTC of the first day of next month, inside the store's loaded window. */
    long month;

    @Before
    public void setUp() {
        // With UTC as the default zone, month + N * DAY is always a midnight and 8 * HOUR is 08:00
        // on the wall clock, for both the store and the provider's rule expansion.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        CalendarFixture.register();
        ctx = RuntimeEnvironment.getApplication();
        // 700 is CalendarContract's owner access level, above the 500 filter used in the first
        // test.
        work = calendar("Work", 700, 0x3366CC);
        Calendar c = Calendar.getInstance();
        // Day 1 of this month at 00:00, then one month on; Calendar.add rolls December into
        // January of the next year.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 1, 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.MONTH, 1);
        month = c.getTimeInMillis();
        store = new CalendarStore();
        store.initialize(ctx);
    }

    /**
     * Gathers every title from all lists returned for a day into a sorted set, so the text
     * compares stably, with "[]" for an empty day.
     */
    private static String titles(Collection<ArrayList<CalendarEvent>> lists) {
        TreeSet<String> titles = new TreeSet<>();
        for (ArrayList<CalendarEvent> list : lists) {
            for (CalendarEvent e : list) {
                titles.add(e.title);
            }
        }
        return titles.toString();
    }

    /**
     * Midnight of day d counted from month; day(0) is the first of next month.
     */
    private Calendar day(int d) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(month + d * DAY);
        return c;
    }

    private CalendarEvent loaded(int d) {
        // First event of the first list; iterator().next() throws NoSuchElementException on a day
        // with nothing, so callers load the month first.
        return store.getEventsOnDay(day(d)).iterator().next().get(0);
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /**
     * Export and report jobs write to the root of external storage, so tests look their files up
     * there by name.
     */
    private static File external(String name) {
        return new File(Environment.getExternalStorageDirectory(), name);
    }

    @Test
    public void loadsCalendarsWithAccessLevelFilter() {
        // A read-only calendar (200) beside Work (700): filter 0 lists both, filter 500 keeps only
        // Work, and loadCalendarMap with true returns both.
        calendar("Holidays", 200, 0xFF0000);
        assertEquals(2, store.createCalendarAdapter(0).getCount());
        assertEquals(1, store.createCalendarAdapter(500).getCount());
        assertEquals("Work", store.getCalendar((int) work).getDisplayName());
        assertEquals(2, CalendarStore.loadCalendarMap(ctx, true).size());
    }

    @Test
    public void loadsMonthIntoDayMaps() {
        // A timed event on day 2, an all-day event covering only day 3 (it ends at midnight of day
        // 4), a weekly rule with three occurrences on days 0, 7 and 14, and an all-day trip from
        // day 10 up to day 13.
        event(work, "Dentist", month + 2 * DAY + 9 * HOUR, month + 2 * DAY + 10 * HOUR, false, null);
        event(work, "Holiday", month + 3 * DAY, month + 4 * DAY, true, null);
        event(work, "Weekly", month + 8 * HOUR, month + 9 * HOUR, false, "FREQ=WEEKLY;COUNT=3");
        event(work, "Trip", month + 10 * DAY, month + 13 * DAY, true, null);
        assertTrue(store.queryEvents(month, month + 31 * DAY));
        assertEquals("[Weekly]", titles(store.getEventsOnDay(day(0))));
        assertEquals("[Dentist]", titles(store.getEventsOnDay(day(2))));
        assertEquals("[Holiday]", titles(store.getEventsOnDay(day(3))));
        // Third weekly occurrence; the fourth would fall on day 21, which COUNT=3 leaves out.
        assertEquals("[Weekly]", titles(store.getEventsOnDay(day(14))));
        assertEquals("[]", titles(store.getEventsOnDay(day(21))));
        // A multi-day event is spread over three lookups: its start day in getEventsOnDay, the
        // days between in getRecurringEventsOnDay, and its last day in getEndEventsOnDay. Day 13
        // is its exclusive end.
        assertEquals("[Trip]", titles(store.getEventsOnDay(day(10))));
        assertEquals("[Trip]", titles(store.getRecurringEventsOnDay(day(11))));
        assertEquals("[Trip]", titles(store.getEndEventsOnDay(day(12))));
    }

    @Test
    public void savesNewEventWithRemindersAndExtendedProperties() {
        // A 15-minute reminder with method 1 (CalendarContract's alert method) and a colour key;
        // saveEventNow writes the event, a reminder row and an Xcategory extended property, and
        // returns the new row id.
        CalendarEvent ev = new CalendarEvent();
        ev.title = "Review";
        ev.calendar = store.getCalendar((int) work);
        ev.setTimeZoneId("UTC");
        ev.startMillis = month + 5 * DAY + 14 * HOUR;
        ev.endMillis = ev.startMillis + HOUR;
        ev.addAlarm(new GridCell(15, 1));
        ev.setColorKey("Sport");
        int id = store.saveEventNow(ev);
        assertTrue(id > 0);
        assertEquals(1, count("events", "_id=" + id + " AND title='Review' AND dtstart=" + ev.startMillis));
        assertTrue(rows("reminders", "event_id=" + id).contains("minutes=15 method=1"));
        assertTrue(rows("extendedproperties", "event_id=" + id).contains("name=Xcategory value=Sport"));
        // No queryEvents precedes this check, so the saved event reaches the day lookup through
        // saveEventNow alone.
        assertEquals("[Review]", titles(store.getEventsOnDay(day(5))));
    }

    @Test
    public void editsOneOccurrence() {
        long series = event(work, "Weekly", month + 8 * HOUR, month + 9 * HOUR, false, "FREQ=WEEKLY;COUNT=3");
        store.queryEvents(month, month + 31 * DAY);
        // The day-7 occurrence starts at month + 7 days + 8 h; the exception row must carry that
        // originalInstanceTime.
        CalendarEvent occurrence = loaded(7);
        occurrence.title = "Moved";
        // Mode 0 changes this occurrence alone, writing a new row linked to the series by
        // original_id.
        store.editEvent(occurrence, 0);
        assertEquals(1, count("events", "original_id=" + series + " AND originalInstanceTime="
                + (month + 7 * DAY + 8 * HOUR) + " AND title='Moved'"));
        assertEquals("[Moved]", titles(store.getEventsOnDay(day(7))));
        // The provider drops occurrences that an exception row replaces, so the series itself now
        // expands to days 0 and 14 only.
        assertEquals(List.of(month + 8 * HOUR, month + 14 * DAY + 8 * HOUR), instances(series, month, month + 31 * DAY));
    }

    @Test
    public void editsWholeSeries() {
        long series = event(work, "Weekly", month + 8 * HOUR, month + 9 * HOUR, false, "FREQ=WEEKLY;COUNT=3");
        store.queryEvents(month, month + 31 * DAY);
        CalendarEvent ev = store.getEvent((int) series);
        ev.title = "Standup";
        // Mode 1 rewrites the series row in place; the rule survives, so all three occurrences
        // remain.
        store.saveEvent(ev, 1);
        assertEquals(1, count("events", "_id=" + series + " AND title='Standup' AND rrule LIKE 'FREQ=WEEKLY%'"));
        assertEquals(3, instances(series, month, month + 31 * DAY).size());
    }

    @Test
    public void endsSeriesBeforeThisAndFollowing() {
        // Without COUNT the rule is open-ended, so the 31-day window would hold five occurrences
        // (days 0, 7, 14, 21, 28).
        long series = event(work, "Weekly", month + 8 * HOUR, month + 9 * HOUR, false, "FREQ=WEEKLY");
        store.queryEvents(month, month + 31 * DAY);
        // Mode 2 on the day-14 occurrence closes the series with an UNTIL before it, leaving only
        // days 0 and 7.
        store.editEvent(loaded(14), 2);
        assertTrue(rows("events", "_id=" + series).contains("UNTIL="));
        assertEquals(List.of(month + 8 * HOUR, month + 7 * DAY + 8 * HOUR), instances(series, month, month + 31 * DAY));
    }

    @Test
    public void deletesEvent() {
        long id = event(work, "Dentist", month + 2 * DAY + 9 * HOUR, month + 2 * DAY + 10 * HOUR, false, null);
        store.queryEvents(month, month + 31 * DAY);
        // Mode 3 deletes the event, so it disappears from both the provider and the store's day
        // map.
        store.editEvent(loaded(2), 3);
        assertEquals(0, count("events", "_id=" + id));
        assertEquals("[]", titles(store.getEventsOnDay(day(2))));
    }

    @Test
    public void savesCategoriesAndExportsAndImportsThem() throws IOException {
        // The category map is loaded first. The later checks read this instance's map after static
        // saveCategory, deleteCategory and importCategories calls, so those calls must update the
        // same map.
        store.loadCategories();
        assertTrue(CalendarStore.saveCategory(ctx, "Sport", 0xFF00FF00, true, false));
        assertEquals(0xFF00FF00, ((CalendarInfo) store.getCategories().get("Sport")).getColor());
        // Export writes categories_pcal.txt; import reads that file back and restores the deleted
        // colour.
        assertTrue(CalendarStore.exportCategories(ctx));
        assertTrue(read(external("categories_pcal.txt")).contains("Sport"));
        CalendarStore.deleteCategory(ctx, "Sport");
        assertFalse(store.getCategories().containsKey("Sport"));
        assertTrue(CalendarStore.importCategories(ctx));
        assertEquals(0xFF00FF00, ((CalendarInfo) store.getCategories().get("Sport")).getColor());
    }

    @Test
    public void exportsEventsToIcs() throws IOException {
        event(work, "Dentist", month + 2 * DAY + 9 * HOUR, month + 2 * DAY + 10 * HOUR, false, null);
        event(work, "Weekly", month + 8 * HOUR, month + 9 * HOUR, false, "FREQ=WEEKLY;COUNT=3");
        // Each calendar from loadCalendarMap is exported to a file named after its display name,
        // here Work.ics; the rule text reaches the RRULE line unchanged.
        CalendarStore.exportToIcs(ctx, CalendarStore.loadCalendarMap(ctx, true));
        String ics = read(external("Work.ics"));
        assertTrue(ics, ics.contains("SUMMARY:Dentist"));
        assertTrue(ics, ics.contains("RRULE:FREQ=WEEKLY;COUNT=3"));
    }

    @Test
    public void writesTemplateAndImportsIt() {
        CalendarStore.writeTemplateFile();
        // The calendar list is loaded before the import; the template's single example event lands
        // in Work, the only calendar present.
        store.createCalendarAdapter(0);
        assertEquals(1, store.importTemplate());
        assertEquals(1, count("events", "title='Example event' AND calendar_id=" + work));
    }

    @Test
    public void importsCsvFile() throws IOException {
        File csv = new File(ctx.getCacheDir(), "events.csv");
        try (FileWriter w = new FileWriter(csv)) {
            // A header and three rows; the row whose first field is not a date is skipped, so two
            // all-day events are imported.
            w.write("date;title;description\n05.03.2026;Fair;Hall 4\nnot a date;Bad;row\n06.03.2026;Talk;Room 2\n");
        }
        store.createCalendarAdapter(0);
        assertEquals(2, store.importCsvFile(csv));
        assertEquals(2, count("events", "allDay=1 AND (title='Fair' OR title='Talk')"));
    }

    @Test
    public void writesCsvReportOfTheYear() throws IOException {
        Calendar c = Calendar.getInstance();
        // March 3 of the current year, 10:00 to 12:00, inside the year the report covers.
        c.set(c.get(Calendar.YEAR), Calendar.MARCH, 3, 10, 0, 0);
        event(work, "Dentist", c.getTimeInMillis(), c.getTimeInMillis() + 2 * HOUR, false, null);
        store.createCalendarAdapter(0);
        ArrayList counts = new ArrayList();
        ArrayList minutes = new ArrayList();
        store.writeCsvReport(counts, minutes);
        assertTrue(read(external("PersCalReport.csv")).contains("\"Dentist\""));
        // counts and minutes come back as one map per month, indexed by Calendar.MARCH; this
        // event, which has no category, falls under the empty key: 1 event and 2 h = 120 minutes.
        assertEquals(1, ((java.util.HashMap) counts.get(Calendar.MARCH)).get(""));
        assertEquals(120, ((java.util.HashMap) minutes.get(Calendar.MARCH)).get(""));
    }

    @Test
    public void createsAndDeletesLocalCalendar() {
        int id = CalendarStore.createLocalCalendar(ctx, "Private", "UTC", 0xFF00FF);
        assertEquals(1, count("calendars", "_id=" + id + " AND account_type='LOCAL'"));
        // loadCalendarMap is keyed by calendar id and holds CalendarAccount values, which is what
        // deleteLocalCalendar takes.
        CalendarAccount account = (CalendarAccount) CalendarStore.loadCalendarMap(ctx, true).get(id);
        CalendarStore.deleteLocalCalendar(ctx, account);
        assertEquals(0, count("calendars", "_id=" + id));
    }

    // ---- rules the jobs rest on ----

    @Test
    public void reloadReadsRemindersAndCategoryBack() {
        CalendarEvent ev = new CalendarEvent();
        ev.title = "Review";
        ev.calendar = store.getCalendar((int) work);
        ev.setTimeZoneId("UTC");
        ev.startMillis = month + 5 * DAY + 14 * HOUR;
        ev.endMillis = ev.startMillis + HOUR;
        ev.addAlarm(new GridCell(15, 1));
        ev.setColorKey("Sport");
        store.saveEventNow(ev);
        // A second store sees only the provider's rows, so the colour key and the alarm must
        // round-trip through the extendedproperties and reminders tables.
        CalendarStore fresh = new CalendarStore();
        fresh.initialize(ctx);
        fresh.queryEvents(month, month + 31 * DAY);
        CalendarEvent back = fresh.getEventsOnDay(day(5)).iterator().next().get(0);
        assertEquals("Sport", back.getColorKey());
        // The reloaded alarm's column field holds the 15 minutes.
        assertEquals(15, ((GridCell) back.getAlarms().get(0)).column);
    }

    @Test
    public void localCalendarEventsAreWrittenAsSyncAdapter() {
        int local = CalendarStore.createLocalCalendar(ctx, "Private", "UTC", 0xFF00FF);
        CalendarEvent ev = new CalendarEvent();
        ev.title = "Secret";
        ev.calendar = store.getCalendar(local);
        ev.setTimeZoneId("UTC");
        ev.startMillis = month + 9 * HOUR;
        ev.endMillis = ev.startMillis + HOUR;
        int id = store.saveEventNow(ev);
        // The provider leaves dirty at 0 only for writes marked caller_is_syncadapter. A row with
        // dirty=0 and a sync id therefore shows that the store wrote it as the local calendar's
        // sync adapter.
        assertEquals(1, count("events", "_id=" + id + " AND dirty=0 AND _sync_id IS NOT NULL"));
        // The same event saved into Work is written as an app write: dirty becomes 1, so no row
        // matches.
        assertEquals(0, count("events", "_id=" + store.saveEventNow(copyTo(ev, (int) work)) + " AND dirty=0"));
    }

    /**
     * Copies only the title, zone and times into another calendar; alarms and the colour key are
     * not carried over.
     */
    private CalendarEvent copyTo(CalendarEvent ev, int calendarId) {
        CalendarEvent copy = new CalendarEvent();
        copy.title = ev.title;
        copy.calendar = store.getCalendar(calendarId);
        copy.setTimeZoneId("UTC");
        copy.startMillis = ev.startMillis;
        copy.endMillis = ev.endMillis;
        return copy;
    }

    @Test
    public void skipsDeletedRowsAndExcludedOccurrences() {
        // Marked deleted by a direct update, so the row stays in the table and the store has to
        // skip it by its deleted flag.
        long gone = event(work, "Gone", month + 10 * DAY, month + 11 * DAY, true, null);
        android.content.ContentValues v = new android.content.ContentValues();
        v.put("deleted", 1);
        CalendarFixture.resolver().update(android.content.ContentUris.withAppendedId(
                android.provider.CalendarContract.Events.CONTENT_URI, gone), v, null, null);
        long series = event(work, "Daily", month + 8 * HOUR, month + 9 * HOUR, false, "FREQ=DAILY;COUNT=5");
        v = new android.content.ContentValues();
        // Excludes the second occurrence (day 1 at 08:00). The pattern writes Z as a literal,
        // which is exact here only because the default zone is UTC.
        v.put("exdate", new java.text.SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'").format(new java.util.Date(month + DAY + 8 * HOUR)));
        CalendarFixture.resolver().update(android.content.ContentUris.withAppendedId(
                android.provider.CalendarContract.Events.CONTENT_URI, series), v, null, null);
        store.queryEvents(month, month + 31 * DAY);
        assertEquals("[]", titles(store.getEventsOnDay(day(10))));
        assertEquals("[]", titles(store.getEventsOnDay(day(1))));
        // The last of the five occurrences still falls on day 4 after the exclusion.
        assertEquals("[Daily]", titles(store.getEventsOnDay(day(4))));
    }

    @Test
    public void cuttingCountedSeriesKeepsEarlierOccurrences() {
        // BYDAY names the weekday of day 0 (DAY_OF_WEEK runs from 1 for Sunday), so dtstart is
        // itself the first of four occurrences, on days 0, 7, 14 and 21.
        long series = event(work, "Weekly", month + 8 * HOUR, month + 9 * HOUR, false, "FREQ=WEEKLY;COUNT=4;BYDAY="
                + new String[]{"SU", "MO", "TU", "WE", "TH", "FR", "SA"}[day(0).get(Calendar.DAY_OF_WEEK) - 1]);
        store.queryEvents(month, month + 31 * DAY);
        // Cutting at day 14 removes COUNT from the rule and leaves the two occurrences before the
        // cut.
        store.editEvent(loaded(14), 2);
        String rrule = rows("events", "_id=" + series);
        assertFalse(rrule, rrule.contains("COUNT"));
        assertEquals(2, instances(series, month, month + 31 * DAY).size());
    }
}
