/*
 * Reads birthday, anniversary and custom events from the contacts provider, turns each into an
 * all-day yearly CalendarEvent, and fetches rounded contact photos, caching them in a static map
 * keyed by raw contact id. Attendee rows are read from the calendar provider, and background tasks
 * are started for contact reloads and event searches. Loaded events are filed into three TreeMaps
 * keyed by day: by start, by each middle day and by end day. These maps, together with the
 * calendar lookup tables, are passed as fixed-order arrays to the shared add, remove and index
 * routines. The list of calendars is built lazily on first access and can then be searched by
 * index, name or account.
 */
package unnamed;
import de.meldaza.personalcalendar.R;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import de.meldaza.personalcalendar.utils.ImageViewRounded;
import de.meldaza.personalcalendar.utils.PCalError;
import de.meldaza.personalcalendar.view.CalendarView;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

// Loads contact birthdays and anniversaries, contact photos and event attendees,
// and keeps the calendar lookup tables and the day maps of loaded events.
public class CalendarStore {

	public static ArrayList sharedList;
	public static boolean ready;
	public static HashMap<String, CalendarInfo> categories = null;
	public static ArrayList pendingEvents = new ArrayList<>();
	public static int selectedIndex = -1;
	public static HashMap eventCache = new HashMap<>();
	public static HashMap calendarIdMap;
	public static int batchCount;
	// contact photos by raw contact id
	private static HashMap<Integer, Bitmap> extraCache;
	/**
	 * When true, getContactsEvents also files each contact event into birthdaysByDate and checks
	 * it against entries already listed for the same day.
	 */
	public static boolean expandContacts;
	public static boolean loaded;
	private static CalendarAccount googleTasksCalendar;
	private static CalendarAccount openTasksCalendar;
	
	/**
	 * Used by addToMaps to shift timed events to local wall-clock keys. All-day events are keyed
	 * without an offset.
	 */
	private TimeZone timeZone;
	public Context context;
	public boolean changed2;
	public int contactsEventColor;
	/**
	 * Receives each event under its start-day key when passed as the first map in the arrays built
	 * below.
	 */
	TreeMap<Long, ArrayList<CalendarEvent>> eventsByStart = new TreeMap<Long, ArrayList<CalendarEvent>>();
	TreeMap<Long, ArrayList<CalendarEvent>> endEvents = new TreeMap<Long, ArrayList<CalendarEvent>>();
	/**
	 * Passed as the second map in the arrays used by reindexRecurring and indexEvent, the slot
	 * that addToMaps fills with every middle day of an event lasting more than two days.
	 */
	TreeMap<Long, ArrayList<CalendarEvent>> recurringEvents = new TreeMap<Long, ArrayList<CalendarEvent>>();
	HashMap<Integer, CalendarInfo> calendarNames = new HashMap<Integer, CalendarInfo>();
	HashMap<Integer, Integer> calendarColors = new HashMap<Integer, Integer>();	
	HashMap<Integer, Integer> calendarOwners = new HashMap<Integer, Integer>();
	HashMap<Integer, CalendarAccount> calendarAccounts = new HashMap<Integer, CalendarAccount>();
	HashMap<String, ArrayList<Integer>> categoryTotals = new HashMap<String, ArrayList<Integer>>();
	/**
	 * Stays null until getCalendar or getVisibleCalendars triggers createCalendarAdapter(0).
	 */
	TreeMap calendars = null;
	private HashMap<Integer, CalendarAccount> accountsById = null;
	/**
	 * Created lazily by getContactsEvents when it is called without a calendar, and returned by
	 * getLocalCalendar.
	 */
	CalendarAccount contactsCalendar = null;
	boolean contactEventsRead = false; 
	/**
	 * alarms and eventsByKey hold only local-only events, registered by addToMaps.
	 */
	public HashMap<Integer, Object> alarms = new HashMap<Integer, Object>();
	public HashMap<String, Object> eventsByKey = new HashMap<String, Object>();
	HashMap<String, Integer> eventCounts = new HashMap<String, Integer>();
	/**
	 * loadContactEvents sets loading to true before starting a reload, so a second call made while
	 * that flag is set starts nothing.
	 */
	public AsyncTask loadTask = null;
	private AsyncTask attendeeLoadTask = null;
	private HashMap<Integer, Integer> backupMap = null;
	/**
	 * Keys are the month (1-based) and the day joined by a dot, without zero padding. For example,
	 * 7 March becomes "3.7".
	 */
	HashMap<String, ArrayList<CalendarEvent>> birthdaysByDate = new HashMap<String, ArrayList<CalendarEvent>>();
	HashSet<Integer> hiddenCalendars = new HashSet<Integer>();
	boolean loading = false;
	/**
	 * When set, the next call to loadContactEvents only clears this flag and skips one reload.
	 */
	private boolean backgroundColorSet = false;
	/**
	 * Guards the error screen in addToMaps so it opens at most once per store.
	 */
	private boolean categorySet = false;
	
	
	/**
	 * Returns one event per usable contact date. A null calendar makes the method create
	 * contactsCalendar and use it for every event. The scan stops early once the given task is
	 * cancelled, and a null task lets it run through every row.
	 */
	private ArrayList<CalendarEvent> getContactsEvents(CalendarAccount calendar, int start, int end, AsyncTask task) {
		if (backupMap != null) {
			backupMap.clear();
		}
		final String[] projection = new String[] {
		ContactsContract.Data._ID, 
		ContactsContract.CommonDataKinds.Event.DISPLAY_NAME,
		ContactsContract.CommonDataKinds.Event.START_DATE,		
		ContactsContract.CommonDataKinds.Event.LABEL,		
		ContactsContract.CommonDataKinds.Event.TYPE,
		ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID
		};
		
		String[] selectionArgs = new String[] {
				ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE,
				String.valueOf(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY),
				String.valueOf(ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY),
				String.valueOf(ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM)
		};
		// Restricts rows to the contact-event MIME type with a birthday, anniversary or custom
		// type. All values are bound through selectionArgs.
		String where = ContactsContract.Data.MIMETYPE + "=? AND (" + ContactsContract.CommonDataKinds.Event.TYPE + "=? OR " + 
				ContactsContract.CommonDataKinds.Event.TYPE + "=? OR " + ContactsContract.CommonDataKinds.Event.TYPE + "=?)";
		Cursor cur;
		Calendar now = Calendar.getInstance();
		int nowMonth = now.get(Calendar.MONTH);
		int nowDay = now.get(Calendar.DAY_OF_MONTH);
		ArrayList<CalendarEvent> list = new ArrayList<CalendarEvent>();
		if (calendar == null) {
			int color;
			if (getDefaultCalendar() != null)
				color = getDefaultCalendar().getColor();
			else
				color = Color.GRAY;
			// The colour comes from contactsEventColor when changed2 is set, and from the default
			// calendar otherwise. It falls back to gray when there is no default calendar.
			contactsCalendar = new CalendarAccount(context, -1, "Geburtstage", false, true, changed2 ? contactsEventColor : color, "", "", "", 200, "UTC");
			calendar = contactsCalendar;
		}
		if (start > 0 && start <= 12) {
			try {
				cur = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, where + "", selectionArgs, null);
			} catch (Exception e) {
				cur = null;
			}
		} else {
			try {
				cur = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, where, selectionArgs, null);
			} catch (Exception e) {
				cur = null;
			}
		}
		if (cur != null) {
			try {
				// The loop condition is checked before every row, so cancelling the task stops
				// processing between contacts.
				while (cur.moveToNext() && ((task != null && !task.isCancelled()) || task == null)) {
					boolean hasYear = true;
					CalendarEvent m = new CalendarEvent();
					String contactId = cur.getString(0);
					String displayName = cur.getString(1);
					String date = cur.getString(2);
					String label = cur.getString(3);
					Integer type = Integer.valueOf(cur.getString(4));
					boolean birthday = false;
					// type is unboxed for the comparison, so this compares values, not Integer
					// identity.
					if (type == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY) birthday = true;
					boolean anniversary = false;
					if (type == ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY) anniversary = true;
					Integer rawId = Integer.valueOf(cur.getString(5));
					// dates without a year start with "-"
					if (date.startsWith("-")) {
						// A yearless date such as "--03-07" becomes "2000-03-07", so it can be
						// parsed like a full date. hasYear records that the year is not real.
						date = date.replaceFirst("-", "2000");
						hasYear = false;
					}
					// A timestamp form such as "1985-03-07T00:00:00" is cut at the 'T' to
					// "1985-03-07".
					int yearEnd = date.indexOf('T');
					if (yearEnd > 0)
						date = date.substring(0, yearEnd);
					int month = -1;
					int day = -1;
					// Two layouts are accepted. "1985-03-07" gives month 2 and day 7, and the
					// compact "19850307" gives the same. Any other length leaves month at -1 and
					// the entry is skipped.
					if (date.length() == 10) {
						month = Integer.valueOf(date.substring(5, 7)) - 1;
						day = Integer.valueOf(date.substring(8, 10));
					} else if (date.length() == 8) {
						month = Integer.valueOf(date.substring(4, 6)) - 1;
						day = Integer.valueOf(date.substring(6, 8));
					}
					boolean skip = month < 0 || month >= 12 || day < 0 || day >= 32;
					if (!skip) {
						// Date.UTC takes the year minus 1900 and a 0-based month, so "1985-03-07"
						// yields UTC midnight of 7 March 1985.
						m.startUTC = Date.UTC(Integer.valueOf(date.substring(0, 4)) - 1900, month, day, 0, 0, 0);
						m.originalStart = m.startUTC;
						// Only birthdays and anniversaries that fall on today's month and day are
						// recorded in backupMap. The map is cleared at the start of each call.
						if ((anniversary || birthday) && month == nowMonth && day == nowDay) {
							if (backupMap == null) {
								backupMap = new HashMap<Integer, Integer>();
							}
							backupMap.put(m.eventId, 0);
						}
						if (expandContacts) {
							// Compares this contact's date with events already filed for the same
							// day. Entries from the same contact are excluded because ce.eventId
							// holds the negated contact id.
							if (birthdaysByDate.containsKey(String.valueOf(month + 1) + "." + String.valueOf(day))) {
								ArrayList<CalendarEvent> item = birthdaysByDate.get(String.valueOf(month + 1) + "." + String.valueOf(day));
								for (CalendarEvent ce : item) {
									if (Integer.valueOf(contactId) != -ce.eventId
											&& ce.isShownIn(context, CalendarView.ignoreImportedContacts, true, false, true, this)) {
										// An existing title that contains the display name
										// disables this event, and the loop moves on to the next
										// entry.
										if (ce.title.contains(displayName)) {
											m.enabled = false;
											continue;
										}
										// Otherwise it tries the part of the name before the first
										// ". ". For example, "Ann. Lee" gives "Ann", and that part
										// matching an existing title also disables the event.
										int idx = displayName.indexOf(". ");
										if (idx > 0) {
											String nickname = displayName.substring(0, idx);
											if (ce.title.contains(nickname)) {
												m.enabled = false;
											}
										}
									}
								}
							}
							// The event is filed under its day unless hiddenCalendars already
							// holds the negated contact id.
							if (!hiddenCalendars.contains(-Integer.valueOf(contactId))) {
								if (birthdaysByDate.containsKey(String.valueOf(month + 1) + "." + String.valueOf(day))) {
									ArrayList<CalendarEvent> item = birthdaysByDate.get(String.valueOf(month + 1) + "." + String.valueOf(day));
									item.add(m);
								} else {
									ArrayList<CalendarEvent> item = new ArrayList<CalendarEvent>();
									item.add(m);
									birthdaysByDate.put(String.valueOf(month + 1) + "." + String.valueOf(day), item);
								}
								hiddenCalendars.add(m.eventId);
							}
						}
					} 
					if (!skip) {
						m.setTimeZoneId("UTC");
						// Negating the contact id gives the form compared against ce.eventId
						// above.
						m.eventId = -Integer.valueOf(contactId);
						m.calendar = calendar;
						// alarmTime carries the raw contact id, which loadContactPhoto uses as
						// both cache key and lookup id.
						m.alarmTime = rawId;
						m.allDay = true;
						if (birthday) {
							m.title = displayName;
							m.subtitle = context.getResources().getString(R.string.birthday);
						} else if (anniversary) {
							m.title = displayName;							
							m.subtitle = context.getResources().getString(R.string.anniversary);
						} else {
							// Custom-type events get the contact's label before the name and no
							// subtitle.
							m.title = label + " " + displayName;
						}
						m.rrule = "FREQ=YEARLY";
						m.visible = false;
						m.duration = "P1D";
						// Only birthdays with a real year pass true. Anniversaries and custom
						// events always pass false.
						m.setHasException(birthday ? hasYear : false);
						m.recurChanged = false;
						m.recurDirty = false;
						list.add(m);
					}
				}
			} catch (Exception e2) {
				// a malformed entry ends the scan
			} finally {
				cur.close();
			}
		}

		now.clear();
		return list;
	}
	
	/**
	 * On API levels below 14 no lookup is made, and the method returns null.
	 */
	public final Bitmap getContactPhoto(CalendarEvent m) {        
		Bitmap b = null;
		if (Build.VERSION.SDK_INT >= 14) {
			b = loadContactPhoto(m);
		}
		return b;
     }
	
	/**
	 * Resolves the raw contact id in alarmTime to its aggregate contact id, then reads that
	 * contact's photo directory. If no raw contact row is found, the raw id itself is used for the
	 * photo lookup.
	 */
	@TargetApi(14) private Bitmap loadContactPhoto(CalendarEvent m) {
    	Bitmap contactPhoto;
    	if (extraCache != null && extraCache.containsKey(m.alarmTime)) {
       		contactPhoto = extraCache.get(m.alarmTime);
       	} else {
	    	long person_id = m.alarmTime;
	        ContentResolver cr = context.getContentResolver();
			try {
				Cursor cur = cr.query(ContactsContract.RawContacts.CONTENT_URI, new String[] {ContactsContract.RawContacts._ID, ContactsContract.RawContacts.CONTACT_ID}, ContactsContract.RawContacts._ID + "=" + person_id, null, null);
				if (cur != null && cur.moveToFirst()) {
					int idx = cur.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID);
					person_id = cur.getLong(idx);
				}
				if (cur != null) {            
					cur.close();          
				}        
			} catch (Exception e) {
				// A failing raw-contact query returns null without caching anything.
				return null;
			}
	       
		    Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, person_id);
		    try {
				Bitmap photo = MediaStore.Images.Media
						.getBitmap(cr,
						Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY));
				// The photo is rounded with radius 3 at its own size, then cached, so later calls
				// for the same raw contact skip both queries.
				contactPhoto = ImageViewRounded.roundCorners(context, photo, 3, photo.getWidth(), photo.getHeight(), false, false, false, false);
				if (extraCache == null)
					extraCache = new HashMap<Integer, Bitmap>();
				extraCache.put(m.alarmTime, contactPhoto);
		    } catch (FileNotFoundException e) {
				contactPhoto = null;
		    } catch (IOException e) {
				contactPhoto = null;
		    }
       	}
        return contactPhoto;
    }
	
	/**
	 * Starts an EventsReloadTask only when no reload is flagged as running. It resets
	 * contactEventsRead, so the contact events are read again by that task.
	 */
	public final void loadContactEvents(final Context application) {
       	if (backgroundColorSet) {
       		backgroundColorSet = false;
       	} else {
        	if (!loading) {
        		loading = true;
        		contactEventsRead = false;
        		new EventsReloadTask(this, application).execute();
        	}
       	}
    }
	
	/**
	 * Removes every local-only event from the three day maps and from the calendar lookup tables.
	 */
	public final void reindexRecurring() {
		// remove all local-only events from the maps
		ArrayList<CalendarEvent> eventsToDelete = new ArrayList<CalendarEvent>();
		Iterator<?> iterator = eventsByStart.values().iterator();
	    while (iterator.hasNext()) {
			ArrayList<?> m = (ArrayList<?>) iterator.next();
			for (Object o : m) {
				CalendarEvent m2 = (CalendarEvent) o;
				if (m2.isLocalOnly()) 
					eventsToDelete.add(m2);
			}
		}
		// Removal happens after the scan, because changing eventsByStart while its values are
		// being iterated would break the iterator.
		for (CalendarEvent m2 : eventsToDelete)
			removeEventFromMaps(m2, true, true, new TreeMap[] {eventsByStart, recurringEvents, endEvents}, new HashMap[] {calendarNames, calendarColors, calendarOwners, calendarAccounts});		
		eventsToDelete.clear();
	}


	/**
	 * True only if the event has at least one attendee who is not its organizer. An event whose
	 * only row is the organizer gives false.
	 */
	public static boolean hasAttendees2(Context c, CalendarEvent e) {
		return queryAttendees(c, e.eventId, null, true).size() > 0;
	}

	public static ArrayList<Attendee2> getAttendees2(Context c, int eventId) {
		return queryAttendees(c, eventId, null, false);
	}
	
	/**
	 * The two branches differ only in the attendee URI. Below API 14 it is built from
	 * getCalendarUri() plus "/attendees". A non-null organizerName limits the rows to that
	 * attendee email and is bound as a selection argument. With noOrganizer set, the organizer row
	 * is dropped.
	 */
	public static ArrayList<Attendee2> queryAttendees(Context c, int eventId, String organizerName, boolean noOrganizer) {
		ArrayList<Attendee2> result;
		Cursor cur;
		
		if (Build.VERSION.SDK_INT < 14) {
			result = new ArrayList<Attendee2>();
			if (organizerName == null)
				cur = c.getContentResolver().query(Uri.parse(getCalendarUri() + "/attendees"), null, CalendarContract.Attendees.EVENT_ID + "=" + eventId, null, null);
			else
				cur = c.getContentResolver().query(Uri.parse(getCalendarUri() + "/attendees"), null, CalendarContract.Attendees.EVENT_ID + "=" + eventId + " AND " + CalendarContract.Attendees.ATTENDEE_EMAIL + "=?", new String[] { organizerName }, null);
			if (cur != null) {
				while (cur.moveToNext()) {
					int attendeeId = cur.getInt(cur.getColumnIndex(CalendarContract.Attendees._ID));
					String attendeeName = cur.getString(cur.getColumnIndex(CalendarContract.Attendees.ATTENDEE_NAME));
					String attendeeEmail = cur.getString(cur.getColumnIndex(CalendarContract.Attendees.ATTENDEE_EMAIL));
					int attendeeStatus = cur.getInt(cur.getColumnIndex(CalendarContract.Attendees.ATTENDEE_STATUS));
					int attendeeRelationship = cur.getInt(cur.getColumnIndex(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP));
					if (noOrganizer && attendeeRelationship == CalendarContract.Attendees.RELATIONSHIP_ORGANIZER)
						continue;
					int attendeeType = cur.getInt(cur.getColumnIndex(CalendarContract.Attendees.ATTENDEE_TYPE));
					result.add(new Attendee2(attendeeId, eventId, attendeeName, attendeeEmail, attendeeStatus, attendeeRelationship, attendeeType));
				}
				cur.close();			
			}
			return result;
		} else {
			result = new ArrayList<Attendee2>();

			if (organizerName == null)
				cur = c.getContentResolver().query(CalendarContract.Attendees.CONTENT_URI, null, CalendarContract.Attendees.EVENT_ID + "=" + eventId, null, null);
			else
				cur = c.getContentResolver().query(CalendarContract.Attendees.CONTENT_URI, null, CalendarContract.Attendees.EVENT_ID + "=" + eventId + " AND " + CalendarContract.Attendees.ATTENDEE_EMAIL + "=?", new String[] { organizerName }, null);
			if (cur != null) {
				while (cur.moveToNext()) {
					int attendeeId = cur.getInt(cur.getColumnIndex(CalendarContract.Attendees._ID));
					String attendeeName = cur.getString(cur.getColumnIndex(CalendarContract.Attendees.ATTENDEE_NAME));
					String attendeeEmail = cur.getString(cur.getColumnIndex(CalendarContract.Attendees.ATTENDEE_EMAIL));
					int attendeeStatus = cur.getInt(cur.getColumnIndex(CalendarContract.Attendees.ATTENDEE_STATUS));
					int attendeeRelationship = cur.getInt(cur.getColumnIndex(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP));
					if (noOrganizer && attendeeRelationship == CalendarContract.Attendees.RELATIONSHIP_ORGANIZER)
						continue;
					int attendeeType = cur.getInt(cur.getColumnIndex(CalendarContract.Attendees.ATTENDEE_TYPE));
					result.add(new Attendee2(attendeeId, eventId, attendeeName, attendeeEmail, attendeeStatus, attendeeRelationship, attendeeType));
				}
				cur.close();			
			}
			return result;
		} 
	}
    
    /**
     * On API 14 and above, any running EventSearchTask is cancelled before a new one starts, so
     * only the latest search delivers results. Older levels use InstanceSearchTask instead.
     */
    public final void loadEvents(Context c, TreeSet events, String userNumber, long start, long end, View root) {
    	if (Build.VERSION.SDK_INT >= 14) {
	        if (attendeeLoadTask != null) {
	            attendeeLoadTask.cancel(true);
	        }
	        attendeeLoadTask = new EventSearchTask(this, c, userNumber, start, end, events, root).execute();
    	} else {
	    	attendeeLoadTask = new InstanceSearchTask(this, c, userNumber, start, end, events, root).execute();
    	}
    }
 
	/**
	 * Builds the calendar map on first use. The index is used as a key into that map.
	 */
	public final CalendarAccount getCalendar(int index) {
		if (calendars == null)
			createCalendarAdapter(0);
		return (CalendarAccount) calendars.get(index);
	}
	
	public final CalendarAccount getCalendarByIndex(int index) {
		return accountsById.get(index);
	}
	
	public static CalendarAccount getPrimaryCalendar() {
		return googleTasksCalendar;
	}
	
	public static CalendarAccount getSecondaryCalendar() {
		return openTasksCalendar;
	}
	
	public final CalendarAccount getLocalCalendar() {
		return contactsCalendar;
	}
	
	/**
	 * Returns the first calendar, in the map's key order, whose name matches exactly. Returns null
	 * if none matches.
	 */
	public static CalendarAccount findCalendarByName(String taskCalendarName, TreeMap calendars2) {
		for (Map.Entry e : (Set<Map.Entry>) calendars2.entrySet()) {
			CalendarAccount c = (CalendarAccount) e.getValue();
			if (c.getName().equals(taskCalendarName))
				return c;
		}
		return null;
	}
	
	/**
	 * Matches on either the account name or the display name. A null accountName never matches and
	 * gives null.
	 */
	public final CalendarAccount findCalendar(String accountName) {
		for (Map.Entry e : (Set<Map.Entry>) calendars.entrySet()) {
			CalendarAccount acc = (CalendarAccount) e.getValue();
			if (acc != null && accountName != null && (accountName.equals(acc.accountName) || accountName.equals(acc.getName())))
				return acc;
		}
		return null;
	}
	
	public final TreeMap getCalendars() {
		return calendars;
	}
	
	/**
	 * Keeps calendars that are visible and not hidden, in the map's key order.
	 */
	public final ArrayList<CalendarAccount> getVisibleCalendars() {
		if (calendars == null)
			createCalendarAdapter(0);
		Iterator i = calendars.entrySet().iterator();
		ArrayList<CalendarAccount> newCalendars = new ArrayList<CalendarAccount>();
		for (int j = 0; j < calendars.size(); j++)	{
			Map.Entry e = (Map.Entry) i.next();
			CalendarAccount acc = (CalendarAccount) e.getValue();
			if (acc.isVisible() && !acc.isHidden()) {
				newCalendars.add(acc);
			}
		}		
		return newCalendars;
	}
	
	/**
	 * A null account returns null before categories is consulted.
	 */
	public static CalendarInfo getSourceByName(String account) {
		if (account == null)
			return null;
		return (CalendarInfo) categories.get(account); 
	}
		
	/**
	 * maps must be ordered as start-day map, middle-day map, end-day map.
	 */
	@SuppressWarnings("unchecked")
	private void addToMaps(CalendarEvent m, TreeMap[] maps) {
		// Timed events are keyed by start plus the zone offset. For example, 08:00 UTC in a zone
		// one hour ahead gets the key for 09:00. All-day events keep their UTC midnight.
		long offset = 0;
		if (!m.allDay)
			offset = timeZone.getOffset(m.startUTC);
		if (maps[0].containsKey(m.startUTC + offset)) {
			ArrayList<CalendarEvent> item = (ArrayList<CalendarEvent>) maps[0].get(m.startUTC + offset);
			if (item == null)
				item = new ArrayList<CalendarEvent>();
			item.add(m);	
		} else {
			ArrayList<CalendarEvent> item = new ArrayList<CalendarEvent>();
			item.add(m);	
			// If the put throws, a report is built once per store, with the key, the value, a copy
			// of the map and device and firmware details. It is shown in PCalError, opened as a
			// new task.
			try {
				maps[0].put(m.startUTC + offset, item);
			} catch (Exception e1) {
				if (!categorySet) {
					String error = "";
					error += "key: " + (m.startUTC + offset) + "\n";
					error += "value: " + item + "\n";
					try {
						error += "map: " + maps[0].clone() + "\n";
					} catch (Exception e2) {
						
					}
					error += "------------------------------------\n";
					error += "Device\n\n";
					error += "Brand: " + Build.BRAND + "\n";
					error += "Device: " + Build.DEVICE + "\n";
					error += "Model: " + Build.MODEL + "\n";
					error += "Id: " + Build.ID + "\n";
					error += "Product: " + Build.PRODUCT + "\n";
					error += "------------------------------------\n\n";
					error += "------------------------------------\n";
					error += "Firmware\n\n";
					error += "SDK: " + Build.VERSION.SDK + "\n";
					error += "Release: " + Build.VERSION.RELEASE + "\n";
					error += "Incremental: " + Build.VERSION.INCREMENTAL + "\n";
					error += "------------------------------------\n\n";
					Intent i = new Intent(context, PCalError.class);						
					i.putExtra("Error", error);
					i.putExtra("expected", true);
					i.putExtra("message", context.getString(R.string.unableToLaunchInCorrectOrder));
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);							
					context.startActivity(i);	
					categorySet = true;
				}
			}
			
		}
		int days = m.getDays();
		// Events lasting more than one day are also filed under their last day.
		if (days > 1) {
			long endTime = m.endUTC;
			// An all-day end is the midnight after the last day, so a day is subtracted. For
			// example, an end of 3 March 00:00 gives the key for 2 March.
			if (m.allDay)
				endTime -= 24 * 3600 * 1000;
			if (maps[2].containsKey(endTime + offset)) {
				ArrayList<CalendarEvent> item = (ArrayList<CalendarEvent>) maps[2].get(endTime + offset);
				item.add(m);	
			} else {
				ArrayList<CalendarEvent> item = new ArrayList<CalendarEvent>();
				item.add(m);	
				maps[2].put(endTime + offset, item);
			}
		}
		// Events lasting more than two days are filed under every day strictly between the start
		// day and the end day.
		if (days > 2) {
			long startTime = m.startUTC + 24 * 3600 * 1000;
			// Timed events are snapped to local midnight of the day after the start, so the
			// middle-day keys fall on day boundaries.
			if (!m.allDay) {
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(startTime);
				c.set(Calendar.AM_PM, Calendar.AM);
				c.set(Calendar.HOUR, 0);
				c.set(Calendar.HOUR_OF_DAY, 0);
				c.set(Calendar.MINUTE, 0);
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.MILLISECOND, 0);
				startTime = c.getTimeInMillis();
			}				
			long endTime = m.endUTC;
			// A zero endUTC is derived from the duration, for example a start plus 172800 seconds.
			if (endTime == 0)
				endTime = m.startUTC + m.getDurationSeconds() * 1000;
			// For an all-day event starting 1 March with its end at 4 March 00:00, only 2 March is
			// added. 1 March is the start key, and 3 March is the end key. Timed events use <= so
			// that their last partial day is reached.
			while ((m.allDay && startTime < endTime - 24 * 3600 * 1000) || (!m.allDay && startTime <= endTime - 24 * 3600 * 1000)) {
				if (maps[1].containsKey(startTime + offset)) {
					ArrayList<CalendarEvent> item = (ArrayList<CalendarEvent>) maps[1].get(startTime + offset);
					item.add(m);	
				} else {
					ArrayList<CalendarEvent> item = new ArrayList<CalendarEvent>();
					item.add(m);	
					maps[1].put(startTime + offset, item);
				}
				startTime += 24*60*60*1000l;
			}
		}
		
		if (m.localOnly) {
			// The key joins the id and the start as strings. For example, id 42 with start 1000
			// gives "421000".
			String key = String.valueOf(m.eventId) + String.valueOf(m.startUTC);
			alarms.put(m.eventId, m);
			eventsByKey.put(key, m);
		}				
	}
	
	/**
	 * Passes the event to assignRule together with the three day maps in start, middle-day and end
	 * order, the four calendar lookup tables, eventCounts and categoryTotals.
	 */
	public final void indexEvent(CalendarEvent m, boolean personal, boolean includeStartEnd) {
		assignRule(m, false, true, new TreeMap[] {eventsByStart, recurringEvents, endEvents}, eventCounts, new HashMap[] {calendarNames, calendarColors, calendarOwners, calendarAccounts}, categoryTotals);
	}
		
}
