/*
 * Reads calendars, task lists, categories, stickers and events from Android content providers into
 * in-memory maps, and writes changed calendar settings back. Static fields hold state shared by
 * every instance: the chosen calendar (currentCalendar, selectedIndex), sticker entries and the
 * lazily loaded category map. Instance methods build the calendars map on demand with
 * createCalendarAdapter(0) before they select or query. Event queries call ensureLoaded, then load
 * extended properties, reminders and stickers, and hand each visible calendar's cursor, together
 * with this instance's maps, to the event readers. Most reads branch on SDK level: from API 14
 * they use CalendarContract, below it a URI built from getCalendarUri.
 */
package unnamed;
import de.meldaza.personalcalendar.R;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.widget.ArrayAdapter;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class CalendarStore {
    /**
     * Static, so a choice made by selectByName or createTaskListAdapter on one instance is seen by
     * every other instance and outlives this one.
     */
    private static CalendarAccount currentCalendar = null;
    /**
     * Cleared and refilled by loadStickers with provider stickers (IconEntry of type 1), keyed by
     * the sticker row's _id.
     */
    public static HashMap eventCache = new HashMap();
    public static boolean loaded = false;
    /**
     * Set by loadStickers: 1 when the sticker query returned at least one row, otherwise 0.
     */
    public static int batchCount;
    public static ArrayList pendingEvents = new ArrayList();
    public static boolean ready;
    private boolean clearColors = false;
    public AsyncTask loadTask = null;
    public AsyncTask saveTask = null;
    public Context context;
    /**
     * The three TreeMaps here are always passed to the event readers as one array in the order
     * eventsByStart, recurringEvents, endEvents, so that order must not change.
     */
    TreeMap eventsByStart = new TreeMap();
    TreeMap endEvents = new TreeMap();
    TreeMap recurringEvents = new TreeMap();
    HashSet seenEvents = new HashSet();
    public HashMap alarms = new HashMap();
    /**
     * These four maps are passed as one array in the order names, colors, owners, accounts; the
     * readers depend on that order.
     */
    HashMap calendarNames = new HashMap();
    HashMap calendarColors = new HashMap();
    HashMap calendarOwners = new HashMap();
    HashMap calendarAccounts = new HashMap();
    HashMap eventCounts = new HashMap();
    HashMap categoryTotals = new HashMap();
    /**
     * Null until createCalendarAdapter(0) fills it; every method that reads it first checks for
     * null and builds it.
     */
    TreeMap calendars = null;
    TreeMap eventsByTime = new TreeMap();
    /**
     * Rebuilt by createTaskListAdapter, keyed by the task account row's _id; cleared rather than
     * replaced when it already exists.
     */
    private HashMap accountsById = null;
    public long lastUpdateTime = 0;
    public HashMap eventsByKey = new HashMap();
    public static boolean updating;
    public static HashMap categories = null;
    public static HashMap calendarIdMap;
    /**
     * -1 means no calendar chosen; selectCalendarPath sets it to the matching calendar's id, and
     * loadCalendars sets it to 1 when it falls back to its single placeholder account.
     */
    public static int selectedIndex = -1;
    /**
     * Both stay null until createTaskListAdapter finds the matching provider; loadCalendarList
     * includes openTasksCalendar only once it has been set.
     */
    private static CalendarAccount openTasksCalendar = null;
    private static CalendarAccount googleTasksCalendar = null;

    /**
     * Takes a path of the form key%name, or a bare key, and sets selectedIndex to the id of the
     * first calendar that matches; when nothing matches, selectedIndex keeps its old value.
     */
    public final void selectCalendarPath(String path) {
        if (path != null) {
            // the key and the account name are separated by '%'
            int idx = path.lastIndexOf(37);
            String id = "";
            boolean displayNameFound = false;
            // The check is idx > 0, not idx >= 0, so a '%' at position 0 is not taken as a
            // separator and the whole string stays the key. Example: "abc%Work" gives key "abc"
            // and name "Work"; "abc" alone gives no name, so any calendar with key "abc" matches.
            if (idx > 0) {
                id = path.substring(idx + 1);
                path = path.substring(0, idx);
                displayNameFound = true;
            }
            boolean found = false;
            if (calendars == null) {
                createCalendarAdapter(0);
            }
            for (CalendarAccount cal : (Collection<CalendarAccount>) calendars.values()) {
                // The found flag keeps the first match in the map's iteration order; later
                // calendars with the same key cannot override it.
                if (!found && cal.getKey().equals(path) && (cal.name.equals(id) || !displayNameFound)) {
                    found = true;
                    selectedIndex = cal.id;
                }
            }
        }
    }

    /**
     * Rebuilds the full calendar and task list from the providers on every call and sets
     * currentCalendar to the first entry whose toString() equals name; when nothing matches, the
     * previous choice stays.
     */
    public final void selectByName(String name) {
        if (name != null) {
            ArrayList cals = loadCalendarList(context);
            boolean found = false;
            Iterator iter = cals.iterator();
            while (iter.hasNext()) {
                CalendarAccount cal = (CalendarAccount) iter.next();
                if (!found && cal.toString().equals(name)) {
                    found = true;
                    currentCalendar = cal;
                }
            }
        }
    }

    /**
     * Builds a spinner adapter listing every task destination in a fixed order: two optional
     * external task providers, the task accounts, then the calendars that pass the access-level
     * check. It also sets currentCalendar from the saved preference default_tasksCalendar. A saved
     * name is matched against each source in turn, and the last source that matches wins.
     */
    public final ArrayAdapter createTaskListAdapter() {
        ArrayAdapter adapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String tasksCalendarName = prefs.getString("default_tasksCalendar", null);
        // Querying and closing the cursor only probes whether the provider exists; a null cursor
        // or a missing provider throws, and the catch skips this source.
        try {
            Cursor cur = context.getContentResolver().query(Uri.parse("content://de.meldaza.personalcalendar.tasklists/tasklists"), null, null, null, null);
            cur.close();
            googleTasksCalendar = new CalendarAccount(context, -99, "Google Tasks", true, true, Color.DKGRAY, "Google Tasks", 0, null, 2);
            adapter.add(googleTasksCalendar);
            if (tasksCalendarName != null && tasksCalendarName.equals(googleTasksCalendar.toString())) {
                currentCalendar = googleTasksCalendar;
            }
            // With no saved choice, the first provider found becomes current and its name is
            // adopted, so later sources compare against that name and do not replace it. Example:
            // no preference and both providers present, so the first one is chosen; at the second,
            // the name does not match and the first stays current.
            if (tasksCalendarName == null) {
                currentCalendar = googleTasksCalendar;
                tasksCalendarName = googleTasksCalendar.toString();
            }
        } catch (Exception e) {
            // If the saved choice named a provider that is now gone, the name is dropped so that a
            // later source, or getDefaultCalendar at the end, can supply the default.
            if (tasksCalendarName != null && tasksCalendarName.contains("Google Tasks")) {
                tasksCalendarName = null;
            }
        }
        try {
            Cursor cur = context.getContentResolver().query(Uri.parse("content://org.dmfs.tasks/tasks"), null, null, null, null);
            cur.close();
            openTasksCalendar = new CalendarAccount(context, -98, "OpenTasks", true, true, Color.DKGRAY, "OpenTasks", 0, null, 3);
            adapter.add(openTasksCalendar);
            if (tasksCalendarName != null && tasksCalendarName.equals(openTasksCalendar.toString())) {
                currentCalendar = openTasksCalendar;
            }
            if (tasksCalendarName == null) {
                currentCalendar = openTasksCalendar;
                tasksCalendarName = openTasksCalendar.toString();
            }
        } catch (Exception e) {
            if (tasksCalendarName != null && tasksCalendarName.contains("OpenTasks")) {
                tasksCalendarName = null;
            }
        }
        try {
            // Task accounts come from the calendar provider's TasksAccounts table; any failure in
            // this block is swallowed, and the accounts read before it stay in the adapter.
            Cursor cur = context.getContentResolver().query(Uri.parse(getCalendarUri() + "/TasksAccounts"), null, null, null, null);
            if (accountsById == null) {
                accountsById = new HashMap();
            } else {
                accountsById.clear();
            }
            while (cur.moveToNext()) {
                int id = cur.getInt(cur.getColumnIndex("_id"));
                String display_name = cur.getString(cur.getColumnIndex("displayName"));
                String account_name = cur.getString(cur.getColumnIndex("_sync_account"));
                String account_type = cur.getString(cur.getColumnIndex("_sync_account_type"));
                int account_key = cur.getInt(cur.getColumnIndex("_sync_account_key"));
                // The selected column is stored as text and counts as true only when it equals
                // "1".
                boolean selected = cur.getString(cur.getColumnIndex("selected")).equals("1");
                int color = getTaskColor(account_key);
                CalendarAccount cal = new CalendarAccount(context, id, display_name, selected, true, color, account_name, account_key, account_type, 1);
                adapter.add(cal);
                // A task account becomes current only when neither a name nor a current calendar
                // exists; because currentCalendar is static, a choice left by an earlier call also
                // prevents this.
                if (tasksCalendarName == null && currentCalendar == null) {
                    currentCalendar = cal;
                } else if (tasksCalendarName != null && tasksCalendarName.equals(display_name)) {
                    currentCalendar = cal;
                }
                accountsById.put(id, cal);
            }
            cur.close();
        } catch (Exception e) {
        }
        if (calendars == null) {
            createCalendarAdapter(0);
        }
        Iterator it = calendars.values().iterator();
        while (it.hasNext()) {
            CalendarAccount cal = (CalendarAccount) it.next();
            // Only calendars with accessLevel of 400 or more are offered. They are matched by
            // getKey(), while task accounts are matched by display name.
            if (cal.accessLevel >= 400) {
                adapter.add(cal);
                if (tasksCalendarName != null && tasksCalendarName.equals(cal.getKey())) {
                    currentCalendar = cal;
                }
            }
        }
        // tasksCalendarName is still null here only when no preference was saved (or it was
        // dropped) and neither provider probe succeeded; getDefaultCalendar then replaces any task
        // account picked above.
        if (tasksCalendarName == null) {
            currentCalendar = getDefaultCalendar();
        }
        return adapter;
    }

    /**
     * Returns a new list in this order: openTasksCalendar if set, the task accounts, then the
     * calendars from loadCalendarMap(context, true). Either provider read may fail silently,
     * leaving only what was gathered; a null context gives an empty list.
     */
    public static ArrayList loadCalendarList(Context context) {
        ArrayList list = new ArrayList();
        if (context != null) {
            if (openTasksCalendar != null) {
                list.add(openTasksCalendar);
            }
            ContentResolver contentResolver = context.getContentResolver();
            try {
                Cursor cur = contentResolver.query(Uri.parse(getCalendarUri() + "/TasksAccounts"), null, null, null, null);
                while (cur != null && cur.moveToNext()) {
                    int id = cur.getInt(cur.getColumnIndex("_id"));
                    String display_name = cur.getString(cur.getColumnIndex("displayName"));
                    String account_name = cur.getString(cur.getColumnIndex("_sync_account"));
                    String account_type = cur.getString(cur.getColumnIndex("_sync_account_type"));
                    int account_key = cur.getInt(cur.getColumnIndex("_sync_account_key"));
                    boolean selected = cur.getString(cur.getColumnIndex("selected")).equals("1");
                    int color = getTaskColor(account_key);
                    list.add(new CalendarAccount(context, id, display_name, selected, true, color, account_name, account_key, account_type, 1));
                }
                cur.close();
            } catch (Exception e) {
            }
            try {
                Iterator<CalendarAccount> it = loadCalendarMap(context, true).values().iterator();
                while (it.hasNext()) {
                    list.add(it.next());
                }
            } catch (Exception e2) {
            }
        }
        return list;
    }

    @TargetApi(14)
    private static TreeMap loadCalendars(Context context, boolean loadColors) {
        TreeMap map;
        Cursor cur = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, new String[]{"_id", "calendar_displayName", "visible", "sync_events", "calendar_color", "calendar_access_level", "ownerAccount", "account_name", "account_type", "calendar_timezone"}, null, null, null);
        TreeMap calendars_ = new TreeMap();
        if (cur == null || cur.getCount() == 0) {
            CalendarAccount testacc = new CalendarAccount(context, 1, "TestDB", true, true, Color.parseColor("#0f0fff"), "", "", "", 700, "GMT");
            map = new TreeMap();
            map.put(1, testacc);
            selectedIndex = 1;
        } else {
            int name_i = cur.getColumnIndex("calendar_displayName");
            int visible_i = cur.getColumnIndex("visible");
            int sync_i = cur.getColumnIndex("sync_events");
            int id_i = cur.getColumnIndex("_id");
            int col_i = cur.getColumnIndex("calendar_color");
            int account_name_i = cur.getColumnIndex("account_name");
            int account_type_i = cur.getColumnIndex("account_type");
            int owner_i = cur.getColumnIndex("ownerAccount");
            int accessLevel_i = cur.getColumnIndex("calendar_access_level");
            int time_zone_i = cur.getColumnIndex("calendar_timezone");
            while (cur.moveToNext()) {
                int id = cur.getInt(id_i);
                String display_name = cur.getString(name_i);
                Boolean selected = Boolean.valueOf(cur.getString(visible_i).equals("1"));
                Boolean sync_events = Boolean.valueOf(cur.getString(sync_i).equals("1"));
                int color = -1;
                try {
                    // The stored int is formatted as hex text and parsed back. Example: 0xFF3366CC
                    // becomes "#FF3366CC" and parses to the same color; a small value such as
                    // 0x123 gives "#123", which parseColor rejects, so the raw int is used.
                    color = Color.parseColor(String.format("#%X", Integer.valueOf(cur.getInt(col_i))));
                } catch (Exception e) {
                    color = cur.getInt(col_i);
                }
                String account_name = cur.getString(account_name_i);
                String account_type = cur.getString(account_type_i);
                String ownerAccount = cur.getString(owner_i);
                int accessLevel = cur.getInt(accessLevel_i);
                String timeZone = cur.getString(time_zone_i);
                new StringBuilder("id: ").append(id).append(" display name: ").append(display_name).append(" selected: ").append(selected);
                CalendarAccount cal = new CalendarAccount(context, id, display_name, selected.booleanValue(), sync_events.booleanValue(), color, account_name, account_type, ownerAccount, accessLevel, timeZone);
                // Calendar colors are loaded only on request, but task colors are always loaded;
                // either flag is set only when its loader reports more than zero entries.
                if (loadColors && loadCalendarColors(context, cal) > 0) {
                    cal.hasCalendarColors = true;
                }
                if (loadTaskColors(context, cal) > 0) {
                    cal.hasTaskColors = true;
                }
                calendars_.put(Integer.valueOf(id), cal);
            }
            cur.close();
            map = calendars_;
        }
        return map;
    }

    /**
     * Writes back only the fields whose change flags are set. Each flag is cleared before the
     * provider update runs, so a failed update is not retried on the next call. API 14 and later
     * use CalendarContract column names; older versions use the legacy calendars URI with its
     * selected and color columns.
     */
    public static void updateCalendars(TreeMap calendars2, Context context) {
        double result;
        Uri updateUri;
        if (Build.VERSION.SDK_INT >= 14) {
            Iterator it = calendars2.values().iterator();
            while (it.hasNext()) {
                CalendarAccount cal = (CalendarAccount) it.next();
                ContentValues values = new ContentValues();
                if (cal.visibilityChanged) {
                    values.put("visible", Boolean.valueOf(cal.isVisible()));
                    cal.visibilityChanged = false;
                }
                if (cal.syncChanged) {
                    values.put("sync_events", Boolean.valueOf(cal.isSyncEnabled()));
                    cal.syncChanged = false;
                }
                if (cal.colorChanged) {
                    // For calendars with task colors, a result of 0 from putCalendarColorIndex
                    // means the color was stored by index. Any other result, including the -1 used
                    // on API 14, clears calendar_color_index and writes the raw color instead.
                    if (cal.hasTaskColors) {
                        if (Build.VERSION.SDK_INT >= 15) {
                            result = putCalendarColorIndex(cal, values);
                        } else {
                            result = -1.0;
                        }
                        if (result != 0.0) {
                            values.put("calendar_color_index", "");
                            values.put("calendar_color", Integer.valueOf(cal.getColor()));
                        }
                    } else {
                        values.put("calendar_color", Integer.valueOf(cal.getColor()));
                    }
                    cal.colorChanged = false;
                    // The color is also saved locally through saveColor, even when the provider
                    // update below fails.
                    cal.saveColor(context);
                }
                updateUri = CalendarContract.Calendars.CONTENT_URI;
                try {
                    Uri uri = ContentUris.withAppendedId(updateUri, cal.id);
                    context.getContentResolver().update(uri, values, null, null);
                } catch (Exception e) {
                    new StringBuilder().append("update calendars failed ").append(e.getMessage());
                }
                values.clear();
            }
            return;
        }
        Iterator it2 = calendars2.values().iterator();
        while (it2.hasNext()) {
            CalendarAccount cal2 = (CalendarAccount) it2.next();
            ContentValues values2 = new ContentValues();
            if (cal2.visibilityChanged) {
                values2.put("selected", Boolean.valueOf(cal2.isVisible()));
                cal2.visibilityChanged = false;
            }
            if (cal2.syncChanged) {
                values2.put("sync_events", Boolean.valueOf(cal2.isSyncEnabled()));
                cal2.syncChanged = false;
            }
            if (cal2.colorChanged) {
                values2.put("color", Integer.valueOf(cal2.getColor()));
                cal2.colorChanged = false;
                cal2.saveColor(context);
            }
            updateUri = Uri.parse(getCalendarUri() + "/calendars");
            try {
                Uri uri2 = ContentUris.withAppendedId(updateUri, cal2.id);
                context.getContentResolver().update(uri2, values2, null, null);
                values2.clear();
            } catch (Exception e2) {
                new StringBuilder().append("update calendars failed ").append(e2.getMessage());
            }
        }
    }

    /**
     * Loads stickers from two sources: provider rows go into eventCache as type 1, and files in
     * the app's data directory under image/ go into calendarIdMap as type 2, keyed by file name.
     */
    private static void loadStickers(Context context) {
        batchCount = 0;
        ContentResolver resolver = context.getContentResolver();
        try {
            eventCache.clear();
            Cursor cursor2 = resolver.query(Uri.parse(getCalendarUri() + "/stickers"), null, null, null, null);
            if (cursor2 != null) {
                int idColIdx = cursor2.getColumnIndex("_id");
                int keyColIdx = cursor2.getColumnIndex("sticker_name");
                int filePathColIdx = cursor2.getColumnIndex("filepath");
                int groupColIdx = cursor2.getColumnIndex("sticker_group");
                int recentlyColIdx = cursor2.getColumnIndex("recently");
                while (cursor2.moveToNext()) {
                    int id = cursor2.getInt(idColIdx);
                    String key = cursor2.getString(keyColIdx);
                    String filePath = cursor2.getString(filePathColIdx);
                    String group = cursor2.getString(groupColIdx);
                    String recently = cursor2.getString(recentlyColIdx);
                    IconEntry sticker = new IconEntry(id, 1, key, filePath, group, recently);
                    eventCache.put(id, sticker);
                }
                cursor2.close();
                if (eventCache.size() > 0) {
                    batchCount = 1;
                }
            }
        } catch (IllegalArgumentException e) {
            batchCount = 0;
        }
        File images = new File(context.getApplicationInfo().dataDir + "/image/");
        try {
            // listFiles returns null when the directory does not exist, and then no file stickers
            // are added. The index i comes from the listing order, which File does not guarantee,
            // so the same file may get a different index on another call.
            File[] images2 = images.listFiles();
            if (images2 != null) {
                int i = 0;
                for (File item : images2) {
                    IconEntry sticker2 = new IconEntry(i, 2, item.getName(), item.getPath(), null, null);
                    calendarIdMap.put(item.getName(), sticker2);
                    i++;
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Rebuilds the static categories map from the prefCategories preferences. Every key without
     * one of the ten attribute suffixes is taken as a category name whose value is its color, and
     * the attributes are read from name plus suffix.
     */
    public final void loadCategories() {
        CalendarInfo cal;
        categories = new HashMap();
        SharedPreferences global_prefs = context.getSharedPreferences("prefCategories", 0);
        // On first use, when the preference file is empty, the default categories from the
        // resource arrays are stored through saveAllCategories, and the map is then read back from
        // preferences below. The two arrays are paired by index.
        if (global_prefs.getAll().size() == 0) {
            String[] catNames = context.getResources().getStringArray(R.array.category);
            String[] defaultColInStr = context.getResources().getStringArray(R.array.categoryColor);
            for (int i = 0; i < catNames.length; i++) {
                CalendarInfo calendarInfo = new CalendarInfo(catNames[i], Color.parseColor(defaultColInStr[i]), false, true);
                categories.put(calendarInfo.name, calendarInfo);
            }
            saveAllCategories(context);
        }
        Map keyValue = global_prefs.getAll();
        int colorType = -1;
        for (String key : (Set<String>) keyValue.keySet()) {
            // A category whose own name ends with one of these suffixes would be taken for an
            // attribute and skipped.
            if (!key.endsWith("_asBackground") && !key.endsWith("_hideEventTitle") && !key.endsWith("_defaultTitleEnabled") && !key.endsWith("_defaultTitle") && !key.endsWith("_defaultTimeEnabled") && !key.endsWith("_defaultAllDay") && !key.endsWith("_defaultStartTime") && !key.endsWith("_defaultEndTime") && !key.endsWith("_defaultSticker") && !key.endsWith("_defaultStickerProvider")) {
                Object value = keyValue.get(key);
                // The color may be stored as a color string or as an Integer; both are turned into
                // the same int.
                int col = value instanceof String ? Color.parseColor((String) value) : (Integer) value;
                Boolean coloringRows = (Boolean) keyValue.get(key + "_asBackground");
                Boolean hideTitle = (Boolean) keyValue.get(key + "_hideEventTitle");
                Boolean defaultTitleEnabled = (Boolean) keyValue.get(key + "_defaultTitleEnabled");
                String defaultTitle = (String) keyValue.get(key + "_defaultTitle");
                Boolean defaultTimeEnabled = (Boolean) keyValue.get(key + "_defaultTimeEnabled");
                Boolean defaultAllDay = (Boolean) keyValue.get(key + "_defaultAllDay");
                String defaultStartTime = (String) keyValue.get(key + "_defaultStartTime");
                String defaultEndTime = (String) keyValue.get(key + "_defaultEndTime");
                // Missing attributes take these defaults: background coloring false, hidden title
                // true, title "", times "00:00", sticker "-1" and provider 0.
                String defaultSticker = keyValue.containsKey(key + "_defaultSticker") ? String.valueOf(keyValue.get(key + "_defaultSticker")) : "-1";
                int defaultStickerProvider = keyValue.containsKey(key + "_defaultStickerProvider") ? ((Integer) keyValue.get(key + "_defaultStickerProvider")).intValue() : 0;
                if (coloringRows == null) {
                    coloringRows = false;
                }
                if (hideTitle == null) {
                    hideTitle = true;
                }
                cal = new CalendarInfo(key, col, coloringRows.booleanValue(), hideTitle.booleanValue());
                Boolean defaultTitleEnabled2 = defaultTitleEnabled != null ? defaultTitleEnabled : false;
                if (defaultTitle == null) {
                    defaultTitle = "";
                }
                Boolean defaultTimeEnabled2 = defaultTimeEnabled != null ? defaultTimeEnabled : false;
                if (defaultAllDay == null) {
                    defaultAllDay = false;
                }
                if (defaultStartTime == null) {
                    defaultStartTime = "00:00";
                }
                if (defaultEndTime == null) {
                    defaultEndTime = "00:00";
                }
                cal.setDetails(defaultTitleEnabled2, defaultTitle, defaultTimeEnabled2, defaultAllDay, defaultStartTime, defaultEndTime, defaultSticker, defaultStickerProvider);
                categories.put(cal.name, cal);
                if (colorType == -1) {
                    // The storage format is taken from the first category met in HashMap order, so
                    // it is not tied to any particular category.
                    colorType = value instanceof String ? 0 : 1;
                }
            }
        }
        // colors stored as strings are rewritten in the current format
        if (colorType == 0) {
            saveAllCategories(context);
        }
    }

    /**
     * Loads categories once on first call; later calls return the same static map until
     * loadCategories runs again.
     */
    public final HashMap getCategories() {
        if (categories == null) {
            loadCategories();
        }
        return categories;
    }

    /**
     * Runs queryEventsInRange with this instance's own maps, in the same array order that
     * reloadEvent uses.
     */
    public final boolean queryEvents(long month, long end) {
        boolean result = queryEventsInRange(month, end, new TreeMap[]{eventsByStart, recurringEvents, endEvents}, eventCounts, seenEvents, new HashMap[]{calendarNames, calendarColors, calendarOwners, calendarAccounts}, eventsByTime, categoryTotals);
        return result;
    }

    /**
     * Returns false when there is no context, ensureLoaded fails, the extended properties cannot
     * be read, or an event cursor is null; true means every visible calendar was read. On API 14
     * and later, contact birthdays are added even after a failure; on older versions only after
     * success.
     */
    public final boolean queryEventsInRange(long start, long end, TreeMap[] timeMaps, HashMap eventCounts2, HashSet seenEvents2, HashMap[] keyMaps, TreeMap eventsByTime2, HashMap categoryTotals2) {
        boolean success;
        if (this.context == null) {
            success = false;
        } else if (Build.VERSION.SDK_INT >= 14) {
            if (ensureLoaded()) {
                HashMap indexed_prop = queryExtendedProperties(this.context, this.alarms);
                if (indexed_prop != null) {
                    HashMap reminders = loadReminderMapChecked(this.context);
                    loadStickers(this.context);
                    if (this.calendars == null) {
                        createCalendarAdapter(0);
                    }
                    // The calendar map is iterated through a shallow clone, so changes to
                    // this.calendars made while events are read do not disturb the loop.
                    TreeMap calendars2 = (TreeMap) this.calendars.clone();
                    int[] attributeIDs = null;
                    ContentResolver resolver = this.context.getContentResolver();
                    Iterator it = calendars2.values().iterator();
                    while (true) {
                        if (it.hasNext()) {
                            CalendarAccount acc = (CalendarAccount) it.next();
                            if (acc.isVisible()) {
                                new StringBuilder("start query for calendar id=").append(acc.id);
                                // The selection takes events starting in [start, end], events that
                                // started earlier but end at or after start, and every recurring
                                // or exception event regardless of date. Example: start=1000,
                                // end=2000; an event from 500 to 1500 matches the second clause,
                                // while one starting at 2500 is excluded unless it has an rrule or
                                // an original_sync_id.
                                Cursor cursor = resolver.query(CalendarContract.Events.CONTENT_URI, null, "calendar_id=" + acc.id + " AND (" + "dtstart" + " >= " + start + " AND " + "dtstart" + " <= " + end + " OR " + "dtstart" + " < " + start + " AND " + "dtend" + " >= " + start + " OR " + "rrule" + " <> ''" + " OR " + "original_sync_id" + " <> '')", null, null);
                                if (attributeIDs == null) {
                                    // The column indices come from the first cursor and are reused
                                    // for every later calendar, since each query uses the same URI
                                    // and projection.
                                    attributeIDs = readEventIds(cursor);
                                }
                                if (cursor == null) {
                                    success = false;
                                    // A null cursor ends the loop at once, so calendars after it
                                    // are not read.
                                    break;
                                }
                                readEvents(cursor, attributeIDs, acc, timeMaps, eventCounts2, seenEvents2, keyMaps, eventsByTime2, categoryTotals2, indexed_prop, reminders);
                                cursor.close();
                                if (this.clearColors) {
                                    ContentValues values = new ContentValues();
                                    values.put("eventColor", (String) null);
                                    // When clearColors is set, empty-string event colors and color
                                    // indexes are reset to null. The update has no calendar
                                    // filter, so it touches events in all calendars and runs once
                                    // per visible calendar.
                                    resolver.update(CalendarContract.Events.CONTENT_URI, values, "eventColor is not null AND eventColor = ?", new String[]{""});
                                    ContentValues values2 = new ContentValues();
                                    values2.put("eventColor_index", (String) null);
                                    resolver.update(CalendarContract.Events.CONTENT_URI, values2, "eventColor_index is not null AND eventColor_index = ?", new String[]{""});
                                }
                            }
                        } else {
                            success = true;
                            break;
                        }
                    }
                } else {
                    success = false;
                }
            } else {
                success = false;
            }
            readContactBirthdays(start, end, timeMaps, eventCounts2, keyMaps, categoryTotals2);
        } else if (!ensureLoaded()) {
            success = false;
        } else {
            HashMap attrData = loadExtendedProperties(this.context, this.alarms);
            if (attrData == null) {
                success = false;
            } else {
                HashMap eventReminders = loadReminderMap(this.context);
                ContentResolver contentResolver = this.context.getContentResolver();
                for (CalendarAccount calendarAccount : (Collection<CalendarAccount>) this.calendars.values()) {
                    if (!calendarAccount.isVisible()) {
                        new StringBuilder("calendar (").append(calendarAccount.id).append(") is hidden => skip");
                    } else {
                        Cursor cursor = contentResolver.query(Uri.parse(getCalendarUri() + "/events"), null, "calendar_id=" + calendarAccount.id + " AND (" + "dtstart" + " >= " + start + " AND " + "dtstart" + " <= " + end + " OR " + "dtstart" + " < " + start + " AND " + "dtend" + " >= " + start + " OR " + "rrule" + " <> ''" + " OR " + "originalEvent" + " <> '')", null, null);
                        readEventsForCalendar(cursor, calendarAccount, timeMaps, eventCounts2, seenEvents2, keyMaps, eventsByTime2, categoryTotals2, attrData, eventReminders);
                        cursor.close();
                    }
                }
                addContactBirthdays(start, end, timeMaps, eventCounts2, keyMaps, categoryTotals2);
                success = true;
            }
        }
        return success;
    }

    /**
     * Re-reads the single event with _id eventId into this instance's maps, with a null calendar
     * account. Returns silently when ensureLoaded or the extended-property query fails. Both
     * branches use the same property and reminder loaders and differ only in the events URI and
     * the reader they call.
     */
    public final void reloadEvent(int eventId) {
        ContentResolver contentResolver;
        Cursor cursor;
        if (Build.VERSION.SDK_INT >= 14) {
            if (ensureLoaded()) {
                HashMap attrData = queryExtendedProperties(this.context, this.alarms);
                if (attrData != null) {
                    HashMap eventReminders = loadReminderMapChecked(this.context);
                    loadStickers(this.context);
                    ContentResolver contentResolver2 = this.context.getContentResolver();
                    cursor = contentResolver2.query(CalendarContract.Events.CONTENT_URI, null, "_id=" + eventId, null, null);
                    new StringBuilder("found ").append(cursor.getCount()).append(" events");
                    readEvents(cursor, readEventIds(cursor), null, new TreeMap[]{this.eventsByStart, this.recurringEvents, this.endEvents}, this.eventCounts, this.seenEvents, new HashMap[]{this.calendarNames, this.calendarColors, this.calendarOwners, this.calendarAccounts}, this.eventsByTime, this.categoryTotals, attrData, eventReminders);
                    return;
                } else {
                    return;
                }
            } else {
                return;
            }
        }
        if (ensureLoaded()) {
            HashMap attrData2 = queryExtendedProperties(this.context, this.alarms);
            if (attrData2 != null) {
                HashMap eventReminders2 = loadReminderMapChecked(this.context);
                loadStickers(this.context);
                contentResolver = this.context.getContentResolver();
                cursor = contentResolver.query(Uri.parse(getCalendarUri() + "/events"), null, "_id=" + eventId, null, null);
                new StringBuilder("found ").append(cursor.getCount()).append(" events");
                readEventsForCalendar(cursor, null, new TreeMap[]{this.eventsByStart, this.recurringEvents, this.endEvents}, this.eventCounts, this.seenEvents, new HashMap[]{this.calendarNames, this.calendarColors, this.calendarOwners, this.calendarAccounts}, this.eventsByTime, this.categoryTotals, attrData2, eventReminders2);
            }
        }
    }

    /**
     * Groups the provider's extended properties by event_id, keeping only the nine names in the
     * selection, and returns the map. A null cursor returns null, which queryEventsInRange treats
     * as failure.
     */
    private static HashMap loadExtendedProperties(Context context, HashMap taskState) {
        ContentResolver cr = context.getContentResolver();
        HashMap indexed_prop = new HashMap();
        Cursor cursor = cr.query(Uri.parse(getCalendarUri() + "/extendedproperties"), null, "name='Xcolor' OR name='XcolorAsBackground' OR name ='XhideEventTitle' OR name='Xcategory' OR name='Xtaskstate' OR name='Xtaskstart' OR name='Xtaskprio' OR name='Xshowrepeats' OR name='Xsticker'", null, null);
        if (cursor == null) {
            return null;
        }
        while (cursor != null && cursor.moveToNext()) {
            int event_id = cursor.getInt(cursor.getColumnIndex("event_id"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String value = cursor.getString(cursor.getColumnIndex("value"));
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            ExtendedProperties props = new ExtendedProperties(id, event_id, name, value);
            // The event's list is created on its first property and reused for later rows, so
            // every property of one event ends up in a single list.
            ArrayList<ExtendedProperties> list = indexed_prop.containsKey(Integer.valueOf(event_id)) ? (ArrayList) indexed_prop.get(Integer.valueOf(event_id)) : new ArrayList();
            list.add(props);
            indexed_prop.put(Integer.valueOf(event_id), list);
            // every event carrying a task state is registered with an empty entry
            if (props.name != null && props.name.equals("Xtaskstate") && taskState != null && !taskState.containsKey(props.eventId)) {
                taskState.put(props.eventId, null);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return indexed_prop;
    }

}
