package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;

import java.util.TreeMap;

/**
 * One calendar of the calendar provider, or one task account (kind 1 = task account,
 * 2 = Google Tasks, 3 = OpenTasks). The change flags tell CalendarStore.updateCalendars which
 * columns to write back. The OpenPGP account and passphrase are read from the preferences
 * "pref_PGPAccount#id" and "pref_PGPPasswd#id".
 */
public class CalendarAccount {
	public int id;
	public int calendarId;
	public String name;
	public String accountName;
	public String accountType;
	public String ownerAccount;
	public String timeZone;
	public int accountKey;
	public int accountRef;
	public int accessLevel;
	public int kind;
	public int color;
	private boolean visible;
	private boolean syncEvents;
	private boolean hidden;
	private String pgpAccount;
	private String passphrase;
	public boolean hasCalendarColors;
	public boolean hasTaskColors;
	public boolean useColorIndex;
	public boolean visibilityChanged;
	public boolean syncChanged;
	public boolean colorChanged;
	// event colours (color_type 1) and calendar colours (color_type 0) by colour key
	private TreeMap eventColors = new TreeMap();
	private TreeMap calendarColors = new TreeMap();

	public CalendarAccount(Context context, int id, String name, boolean visible, boolean syncEvents, int color,
			String accountName, String accountType, String ownerAccount, int accessLevel, String timeZone) {
		this.id = id;
		this.calendarId = id;
		this.name = name;
		this.visible = visible;
		this.syncEvents = syncEvents;
		this.color = color;
		this.accountName = accountName;
		this.accountType = accountType;
		this.ownerAccount = ownerAccount;
		this.accessLevel = accessLevel;
		this.timeZone = timeZone;
		readPreferences(context);
	}

	public CalendarAccount(Context context, int id, String name, boolean visible, boolean syncEvents, int color,
			String accountName, int accountKey, String accountType, int kind) {
		this(context, id, name, visible, syncEvents, color, accountName, accountType, null, 700, null);
		this.accountKey = accountKey;
		this.accountRef = accountKey;
		this.kind = kind;
	}

	private void readPreferences(Context context) {
		if (context == null) {
			return;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		pgpAccount = prefs.getString("pref_PGPAccount#" + id, null);
		passphrase = prefs.getString("pref_PGPPasswd#" + id, null);
		hidden = prefs.getBoolean("pref_hideCalendar#" + id, false);
		color = prefs.getInt("pref_calendarColor#" + id, color);
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return name;
	}

	/** The display name; the first part of the "key%name" default-calendar preference. */
	public String getKey() {
		return name;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
		colorChanged = true;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		visibilityChanged = true;
	}

	public boolean isEnabled() {
		return visible;
	}

	public boolean isSynced() {
		return syncEvents;
	}

	public boolean isSyncEnabled() {
		return syncEvents;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(Context context, boolean hidden) {
		this.hidden = hidden;
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_hideCalendar#" + id, hidden).commit();
	}

	/** Below contributor level the calendar takes no event writes of its own. */
	public boolean isReadOnly(Context context) {
		return accessLevel < CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR;
	}

	/** Local calendars have no sync adapter of their own: the app writes as their sync adapter. */
	public boolean isSyncAdapter() {
		return CalendarContract.ACCOUNT_TYPE_LOCAL.equals(accountType);
	}

	/** Provider calendars only: not the contact-birthday calendar (-1) nor the task sources. */
	public boolean isExportable() {
		return id > 0 && kind == 0;
	}

	public String getFileBaseName() {
		return name.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	/** The task store kind: 0 calendar, 1 task account, 2 Google Tasks, 3 OpenTasks. */
	public int getDeleteMode() {
		return kind;
	}

	public String getPgpAccount() {
		return pgpAccount;
	}

	public String getEncryptionKey() {
		return pgpAccount;
	}

	public String getTitlePrefix() {
		return pgpAccount;
	}

	public String getPassphrase() {
		return passphrase;
	}

	public void setEncryption(boolean enabled, String account) {
		pgpAccount = enabled ? account : null;
	}

	public void addColor(int key, int value) {
		eventColors.put(key, value);
		useColorIndex = true;
	}

	public void addTaskColor(int key, int value) {
		calendarColors.put(key, value);
	}

	public TreeMap getEventColorMap() {
		return eventColors;
	}

	public TreeMap getCalendarColorMap() {
		return calendarColors;
	}

	/** Keeps the colour in the preferences too, for providers that refuse the colour update. */
	public void saveColor(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("pref_calendarColor#" + id, color).commit();
	}

	@Override
	public String toString() {
		return name;
	}

	/** Whether the calendar takes more than busy/free: its allowedAvailability lists tentative (2). */
	public boolean supportsAvailability(Context context) {
		android.database.Cursor c = context.getContentResolver().query(
				android.content.ContentUris.withAppendedId(android.provider.CalendarContract.Calendars.CONTENT_URI, id),
				new String[] { android.provider.CalendarContract.Calendars.ALLOWED_AVAILABILITY }, null, null, null);
		if (c == null)
			return false;
		try {
			return c.moveToFirst() && c.getString(0) != null && java.util.Arrays.asList(c.getString(0).split(","))
					.contains(String.valueOf(android.provider.CalendarContract.Events.AVAILABILITY_TENTATIVE));
		} finally {
			c.close();
		}
	}

	/** Turns the calendar's sync on or off; updateCalendars writes it. */
	public void setSelected(boolean syncEvents) {
		this.syncEvents = syncEvents;
		syncChanged = true;
	}
}
