/*
 * Builds the calendar settings screen and the dialogs behind it. onCreate loads the calendar
 * accounts into a TreeMap and creates checkbox and color preferences for visibility, sync and
 * color. It also builds category colors from the "prefCategories" store and color profiles from
 * the "prefColorProfiles" store, then attaches listener objects to the fixed preferences. The
 * static helpers take the activity as an argument so those listeners can open the color, rename
 * and category-defaults dialogs, and they share state through package-private fields: the picked
 * times, the sticker selection and the changed flags that onPause reads before writing the
 * calendars back. Encryption setup runs verifyPgpAccount, which test-encrypts and then calls
 * decryptPgpText; when the OpenPGP service needs the user, request codes 9915 and 9913 come back
 * through onActivityResult and repeat the step that asked.
 */
package de.meldaza.personalcalendar;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import de.meldaza.personalcalendar.utils.CalendarListAdapter;
import de.meldaza.personalcalendar.utils.CalendarListPreference;
import de.meldaza.personalcalendar.utils.ColorAdapter;
import de.meldaza.personalcalendar.utils.ColorGridView;
import de.meldaza.personalcalendar.utils.ColorPreference;
import de.meldaza.personalcalendar.utils.PreferenceStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.openintents.openpgp.util.OpenPgpApi;
import org.openintents.openpgp.util.OpenPgpServiceConnection;

import unnamed.CalendarAccount;
import unnamed.CalendarStore;
import unnamed.ResourceIds;
import unnamed.IconEntry;
import unnamed.StringIds;
import unnamed.ViewIds;

/**
 * The state lives in package-private fields so that the listener classes and the static helpers
 * below can read and change it through the activity reference they hold.
 */
public class CalendarPreferencesActivity extends PreferenceActivity
{
	/**
	 * Each category's color is stored under the bare category name, and its other settings under
	 * the name plus a suffix such as "_asBackground" or "_defaultTitle". populateColorPreferences
	 * relies on this split to list only the names.
	 */
	SharedPreferences categoryPrefs;
	/**
	 * Holds "numProfiles", "defaultProfile" (a zero-based index) and one color per profile element
	 * under keys of the form "cp<index>_<element>".
	 */
	SharedPreferences colorProfilePrefs;
	/**
	 * Maps each generated preference object to its CalendarAccount, so a listener can find the
	 * account behind the row it received. All three calendar populate methods add to it, so one
	 * account can appear under up to three distinct preference keys.
	 */
	HashMap preferenceCalendars = new HashMap();

	/**
	 * Loaded from CalendarStore.loadCalendarMap and replaced by loadCalendars, reloadCalendars and
	 * showKeyChooser. onPause passes the current map to CalendarStore.updateCalendars.
	 */
	TreeMap calendars;
	/**
	 * These flags are only ever set to true here, through the mark... helpers. Once one is set,
	 * every later onPause writes the calendars back.
	 */
	boolean calendarsToShowChanged = false;
	boolean calendarsToSyncChanged = false;
	boolean calendarColorsChanged = false;

	// weather location dialog
	ListView weatherListView;
	/**
	 * Assigned when the weather location dialog is built in onCreateDialog (id 1000), so that
	 * other listeners can reach the result list and the progress bar.
	 */
	ProgressBar weatherProgressBar;

	// times for the category default time dialogs
	int startHour, startMinute;
	/**
	 * Seeded by showCategoryDefaultsDialog from the stored "HH:mm" strings; onCreateDialog and
	 * onPrepareDialog open the pickers for ids 0 and 1 at these values.
	 */
	int endHour, endMinute;
	/**
	 * Must be assigned before dialog 0 or 1 is first created, because onCreateDialog passes these
	 * fields to the TimePickerDialog constructor.
	 */
	TimePickerDialog.OnTimeSetListener startTimeListener, endTimeListener;  

	/**
	 * The sticker id, as a string, and its provider for the category-defaults dialog that is open;
	 * "-1" means no sticker.
	 */
	String stickerId;
	int stickerProvider;
	int pendingCode;

	// properties for the PGP account check
	private boolean pendingRefresh = false;
	/**
	 * The calendar whose id forms the stored keys "pref_PGPAccount#<id>" and
	 * "pref_PGPPasswd#<id>". With id 7, for example, the keys are "pref_PGPAccount#7" and
	 * "pref_PGPPasswd#7".
	 */
	CalendarAccount pgpSettings;
	/**
	 * Both PGP methods return at once while this is null, so the caller must set it, along with
	 * pgpSettings, before starting the check.
	 */
	String pgpAccount;
	String pgpPassphrase;
	/**
	 * Holds the ASCII-armored result of the test encryption in verifyPgpAccount; decryptPgpText
	 * reads it as its input, including on the retry after request 9913.
	 */
	private String pgpEncryptedText;
	/**
	 * Read from "pref_taskAccounts" in onCreate, and replaced by an empty HashSet when that key is
	 * absent.
	 */
	private Set taskAccounts;

	/**
	 * Starts the sticker explorer by its full class name within this package, under request code
	 * 101. onActivityResult then reads the "imports" count from the result and shows it in a
	 * toast.
	 */
	static void openStickerExplorer(CalendarPreferencesActivity activity)
	{
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(activity.getPackageName(),
				activity.getPackageName() + ".utils.StickerExplorer"));
		activity.startActivityForResult(intent, 101);
	}

	// mode 0: category color, 1: color profile element, 2: calendar color, 3 and 4: plain color choice
	static void showColorDialog(CalendarPreferencesActivity activity, int mode, ColorPreference preference, Button button)
	{
		// Every branch below assigns profileNum, profileKey, palette and colour, so the listeners
		// built after the branches always get defined values. A mode outside 0–4 returns before
		// anything is shown.
		Dialog dialog = new Dialog(activity);
		dialog.setContentView(ResourceIds.dialogColorPicker);
		dialog.setTitle(activity.getResources().getString(StringIds.colorPickerTitle));
		CheckBox asBackground = (CheckBox) dialog.findViewById(ViewIds.checkAsBackground);
		CheckBox hideTitle = (CheckBox) dialog.findViewById(ViewIds.checkHideEventTitle);
		int profileNum;
		String profileKey;
		Integer[] palette;
		int colour;
		if (mode == 0)
		{
			// Category mode reads the color under the category title, with gray 0x7f7f7f as the
			// default. The hide-title box is enabled only while "as background" is checked, and
			// defaults to checked.
			colour = activity.categoryPrefs.getInt((String) preference.getTitle(), Color.parseColor("#7f7f7f"));
			boolean background = activity.categoryPrefs.getBoolean((String) preference.getTitle() + "_asBackground", false);
			boolean hide = activity.categoryPrefs.getBoolean((String) preference.getTitle() + "_hideEventTitle", true);
			asBackground.setVisibility(View.VISIBLE);
			hideTitle.setVisibility(View.VISIBLE);
			asBackground.setChecked(background);
			hideTitle.setEnabled(background);
			hideTitle.setChecked(hide);
			profileNum = 0;
			profileKey = "";
			palette = null;
		}
		else if (mode == 1)
		{
			Intent intent = preference.getIntent();
			profileNum = intent.getIntExtra("profileNum", 0);
			// The zero-based profile number and the element key come from the intent built in
			// populateColorProfiles; profileNum 3 with element E gives the key "cp3_E". A missing
			// color reads as 0.
			profileKey = "cp" + profileNum + "_" + intent.getStringExtra("element");
			colour = activity.colorProfilePrefs.getInt(profileKey, 0);
			asBackground.setVisibility(View.GONE);
			hideTitle.setVisibility(View.GONE);
			palette = null;
		}
		else if (mode == 2)
		{
			// The calendar is found by its displayed name. When the account has task colors, its
			// color map becomes the grid palette; otherwise the adapter's own default palette is
			// used.
			CalendarAccount account = CalendarStore.findCalendarByName((String) preference.getTitle(), activity.calendars);
			colour = account.getColor();
			palette = account.hasTaskColors ? (Integer[]) account.getCalendarColorMap().values().toArray(new Integer[0]) : null;
			asBackground.setVisibility(View.GONE);
			hideTitle.setVisibility(View.GONE);
			profileNum = 0;
			profileKey = "";
		}
		else if (mode == 3)
		{
			asBackground.setVisibility(View.GONE);
			hideTitle.setVisibility(View.GONE);
			profileNum = 0;
			profileKey = "";
			palette = null;
			colour = 0;
		}
		else
		{
			if (mode != 4)
			{	return;
			}
			asBackground.setVisibility(View.GONE);
			hideTitle.setVisibility(View.GONE);
			// Mode 4 passes ColorAdapter.defaultColors explicitly, while mode 3 leaves palette
			// null and uses the no-palette adapter constructor; both start at color 0.
			palette = ColorAdapter.defaultColors;
			profileNum = 0;
			profileKey = "";
			colour = 0;
		}
		dialog.findViewById(ViewIds.colorDialogOption).setVisibility(View.GONE);
		asBackground.setOnCheckedChangeListener(new CheckBoxEnableListener(activity, hideTitle));
		SeekBar seekRed = (SeekBar) dialog.findViewById(ViewIds.seekRed);
		SeekBar seekGreen = (SeekBar) dialog.findViewById(ViewIds.seekGreen);
		SeekBar seekBlue = (SeekBar) dialog.findViewById(ViewIds.seekBlue);
		EditText editRed = (EditText) dialog.findViewById(ViewIds.editRed);
		EditText editGreen = (EditText) dialog.findViewById(ViewIds.editGreen);
		EditText editBlue = (EditText) dialog.findViewById(ViewIds.editBlue);
		View preview = dialog.findViewById(ViewIds.colorPreview);
		// The fields are filled before any listener is attached, so setting the initial text and
		// progress does not fire the seek and text listeners.
		updateColorFields(dialog, colour);
		ColorSeekBarListener seekListener = new ColorSeekBarListener(activity, editRed, editGreen, editBlue, preview,
				seekRed, seekGreen, seekBlue, mode, preference);
		seekRed.setOnSeekBarChangeListener(seekListener);
		seekGreen.setOnSeekBarChangeListener(seekListener);
		seekBlue.setOnSeekBarChangeListener(seekListener);
		// Each text watcher gets its own seek bar plus the other two, so it can rebuild the full
		// color for the preview from one edited channel.
		editRed.addTextChangedListener(new RedTextWatcher(activity, seekRed, preview, seekGreen, seekBlue));
		editGreen.addTextChangedListener(new GreenTextWatcher(activity, seekGreen, preview, seekRed, seekBlue));
		editBlue.addTextChangedListener(new BlueTextWatcher(activity, seekBlue, preview, seekRed, seekGreen));
		((Button) dialog.findViewById(ViewIds.buttonColorOk)).setOnClickListener(new ColorDialogConfirmListener(activity,
				seekRed, seekGreen, seekBlue, mode, preference, asBackground, hideTitle, profileKey, profileNum, button, dialog));
		ColorGridView grid = (ColorGridView) dialog.findViewById(ViewIds.colorGrid);
		// A null palette selects the adapter constructor without a color list; modes 0, 1 and 3,
		// and mode 2 without task colors, take this path.
		if (palette == null)
		{	grid.setAdapter(new ColorAdapter(activity));
		}
		else
		{	grid.setAdapter(new ColorAdapter(activity, palette));
		}
		grid.setOnItemClickListener(new DialogItemClickListener(activity, dialog));
		((Button) dialog.findViewById(ViewIds.buttonColorCancel)).setOnClickListener(new DismissDialogClickListener(activity, dialog));
		dialog.show();
	}

	/**
	 * Moves the red, green and blue text fields, the seek bars and the preview of the given dialog
	 * to one color by delegating to updateColorFields.
	 */
	static void setDialogColor(CalendarPreferencesActivity activity, Dialog dialog, int colour)
	{
		updateColorFields(dialog, colour);
	}

	/**
	 * Reloads the map from the store, replacing the activity's field, and then passes it straight
	 * to updateCalendars.
	 */
	static void reloadCalendars(CalendarPreferencesActivity activity, Context context)
	{
		activity.calendars = CalendarStore.loadCalendarMap(activity, false);
		CalendarStore.updateCalendars(activity.calendars, activity);
	}

	/**
	 * Opens the rename dialog prefilled with the category title. One listener serves both the
	 * positive and the negative button and keeps the old title and the preference; the neutral
	 * button and the extra options area are hidden.
	 */
	static void showCategoryNameDialog(CalendarPreferencesActivity activity, Preference preference)
	{
		Dialog dialog = new Dialog(activity);
		String title = (String) preference.getTitle();
		dialog.setContentView(ResourceIds.dialogCategoryName);
		dialog.setTitle(activity.getResources().getString(StringIds.categoryNameTitle));
		((EditText) dialog.findViewById(ViewIds.editCategoryName)).setText(title);
		RenameDialogClickListener listener = new RenameDialogClickListener(activity, dialog, title, preference);
		dialog.findViewById(ViewIds.buttonDialogPositive).setOnClickListener(listener);
		dialog.findViewById(ViewIds.buttonDialogNegative).setOnClickListener(listener);
		dialog.findViewById(ViewIds.buttonDialogNeutral).setVisibility(View.GONE);
		dialog.findViewById(ViewIds.dialogExtraOptions).setVisibility(View.GONE);
		dialog.show();
	}

	/**
	 * Gives callers that hold only the activity a way to rebuild a category list through the
	 * private populateColorPreferences.
	 */
	static void refreshCategoryPreferences(CalendarPreferencesActivity activity, PreferenceScreen screen,
			Preference.OnPreferenceClickListener listener)
	{
		activity.populateColorPreferences(screen, listener);
	}

	/**
	 * Sets the flag that makes onPause write the calendars back, and always returns true.
	 */
	static boolean markCalendarsToShowChanged(CalendarPreferencesActivity activity, boolean changed)
	{
		activity.calendarsToShowChanged = true;
		return true;
	}

	/**
	 * Delegates to CalendarStore.refreshCalendars with the activity as context.
	 */
	static void refreshCalendarData(CalendarPreferencesActivity activity)
	{
		CalendarStore.refreshCalendars(activity);
	}

	// default title, time and sticker of a category
	static void showCategoryDefaultsDialog(CalendarPreferencesActivity activity, Preference preference)
	{
		Dialog dialog = new Dialog(activity);
		dialog.setContentView(ResourceIds.dialogCategoryDefaults);
		dialog.setTitle((String) preference.getTitle());
		String category = (String) preference.getTitle();
		// All defaults are read under category + suffix. When nothing is stored, the title
		// defaults to the category name, both times to "00:00", and all flags to false.
		boolean titleEnabled = activity.categoryPrefs.getBoolean(category + "_defaultTitleEnabled", false);
		String defaultTitle = activity.categoryPrefs.getString(category + "_defaultTitle", category);
		boolean timeEnabled = activity.categoryPrefs.getBoolean(category + "_defaultTimeEnabled", false);
		boolean allDay = activity.categoryPrefs.getBoolean(category + "_defaultAllDay", false);
		String startTime = activity.categoryPrefs.getString(category + "_defaultStartTime", "00:00");
		String endTime = activity.categoryPrefs.getString(category + "_defaultEndTime", "00:00");
		// the time pickers open at, and saving keeps, the stored times
		activity.startHour = Integer.parseInt(startTime.split(":")[0]);
		activity.startMinute = Integer.parseInt(startTime.split(":")[1]);
		activity.endHour = Integer.parseInt(endTime.split(":")[0]);
		activity.endMinute = Integer.parseInt(endTime.split(":")[1]);
		String stickerValue;
		try
		{
			// The default "-1" stands for no sticker and leaves the sticker checkbox unchecked.
			stickerValue = activity.categoryPrefs.getString(category + "_defaultSticker", "-1");
		}
		catch (Exception e)
		{
			// older versions stored the sticker as int
			stickerValue = String.valueOf(activity.categoryPrefs.getInt(category + "_defaultSticker", -1));
		}
		// Provider 1 means the sticker id is looked up in CalendarStore.eventCache. Any other
		// provider builds an IconEntry directly from the numeric id.
		int provider = activity.categoryPrefs.getInt(category + "_defaultStickerProvider", 0);
		activity.stickerId = stickerValue;
		activity.stickerProvider = provider;
		((CheckBox) dialog.findViewById(ViewIds.checkDefaultTitle)).setChecked(titleEnabled);
		((CheckBox) dialog.findViewById(ViewIds.checkDefaultTime)).setChecked(timeEnabled);
		CheckBox stickerBox = (CheckBox) dialog.findViewById(ViewIds.checkDefaultSticker);
		// Checked exactly when a sticker id other than "-1" is stored, and the picker button is
		// enabled to match.
		stickerBox.setChecked(!"-1".equals(stickerValue));
		ImageButton stickerButton = (ImageButton) dialog.findViewById(ViewIds.buttonSticker);
		stickerButton.setEnabled(stickerBox.isChecked());
		((EditText) dialog.findViewById(ViewIds.editDefaultTitle)).setText(defaultTitle);
		((Button) dialog.findViewById(ViewIds.buttonStartTime)).setText(startTime);
		((Button) dialog.findViewById(ViewIds.buttonEndTime)).setText(endTime);
		((CheckBox) dialog.findViewById(ViewIds.checkAllDay)).setChecked(allDay);
		// The initial enabled states mirror the checkboxes. With default times on, the start and
		// end buttons stay disabled for all-day categories.
		if (!titleEnabled)
		{	dialog.findViewById(ViewIds.editDefaultTitle).setEnabled(false);
		}
		if (!timeEnabled)
		{
			dialog.findViewById(ViewIds.buttonStartTime).setEnabled(false);
			dialog.findViewById(ViewIds.buttonEndTime).setEnabled(false);
			dialog.findViewById(ViewIds.checkAllDay).setEnabled(false);
		}
		else
		{
			dialog.findViewById(ViewIds.buttonStartTime).setEnabled(!allDay);
			dialog.findViewById(ViewIds.buttonEndTime).setEnabled(!allDay);
		}
		stickerBox.setOnCheckedChangeListener(new ImageButtonToggleListener(activity, stickerButton));
		// Stays null when the id is "-1" or when the provider is 1 and the cache is missing;
		// showIcon then receives null.
		IconEntry sticker = null;
		if (provider == 1)
		{
			// A cache miss or a missing cache leaves sticker null. Integer.valueOf throws on a
			// non-numeric id.
			if (CalendarStore.eventCache != null)
			{	sticker = (IconEntry) CalendarStore.eventCache.get(Integer.valueOf(stickerValue));
			}
		}
		else if (!"-1".equals(stickerValue))
		{
			sticker = new IconEntry(Integer.valueOf(stickerValue), 0, null, null, null, null);
		}
		// The same callback object is handed to showIcon and to the picker listener, so both
		// report back through one instance.
		ResultCallbackListener callback = new ResultCallbackListener(activity);
		IconEntry.showIcon(activity, provider, sticker, stickerButton, callback);
		stickerButton.setOnClickListener(new PickerButtonClickListener(activity, provider, stickerButton, callback));
		// One listener serves all three checkboxes, so it has to tell them apart by the view it
		// receives.
		EnableToggleListener checkListener = new EnableToggleListener(activity, dialog);
		((CheckBox) dialog.findViewById(ViewIds.checkDefaultTitle)).setOnCheckedChangeListener(checkListener);
		((CheckBox) dialog.findViewById(ViewIds.checkDefaultTime)).setOnCheckedChangeListener(checkListener);
		((CheckBox) dialog.findViewById(ViewIds.checkAllDay)).setOnCheckedChangeListener(checkListener);
		TimeDialogClickListener timeListener = new TimeDialogClickListener(activity);
		((Button) dialog.findViewById(ViewIds.buttonStartTime)).setOnClickListener(timeListener);
		((Button) dialog.findViewById(ViewIds.buttonEndTime)).setOnClickListener(timeListener);
		// Set before the dialog is shown, so that the first time button press finds non-null
		// listeners when onCreateDialog builds picker 0 or 1.
		activity.startTimeListener = new StartTimeSetListener(activity, dialog);
		activity.endTimeListener = new EndTimeSetListener(activity, dialog);
		// One listener handles both buttons and receives the preference, so a save can write under
		// the category title.
		SaveDefaultsClickListener listener = new SaveDefaultsClickListener(activity, dialog, preference);
		dialog.findViewById(ViewIds.buttonDialogPositive).setOnClickListener(listener);
		dialog.findViewById(ViewIds.buttonDialogNegative).setOnClickListener(listener);
		dialog.show();
	}

	static boolean markCalendarsToSyncChanged(CalendarPreferencesActivity activity, boolean changed)
	{
		activity.calendarsToSyncChanged = true;
		return true;
	}

	static boolean markCalendarColorsChanged(CalendarPreferencesActivity activity, boolean changed)
	{
		activity.calendarColorsChanged = true;
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The XML preferences must be inflated before any findPreference call below, or those
		// calls find nothing.
		addPreferencesFromResource(ViewIds.calendarPreferences);
		categoryPrefs = getSharedPreferences("prefCategories", MODE_PRIVATE);
		colorProfilePrefs = getSharedPreferences("prefColorProfiles", MODE_PRIVATE);

		//change preference controls
		loadCalendars();

		//Tasks
		ArrayList taskAddresses = new ArrayList();
		// loadCalendarList is not filtered by access level here. Each entry's label and stored
		// value are the same account.toString(), so the saved value is that string.
		ListPreference tasksList = (ListPreference) findPreference("default_tasksCalendar");
		Iterator rem = CalendarStore.loadCalendarList(this).iterator();
		while (rem.hasNext())
		{
			CalendarAccount acct = (CalendarAccount) rem.next();
			taskAddresses.add(acct.toString());
		}

		tasksList.setEntries((String[]) taskAddresses.toArray(new String[0]));
		tasksList.setEntryValues((String[]) taskAddresses.toArray(new String[0]));

		//USER: modify category styles
		PreferenceScreen categoryScreen = (PreferenceScreen)findPreference("prefScreen_categories");
		// The same options listener serves the category list and is handed to the import and
		// export listener, so a list rebuilt there keeps the same click handling.
		PreferenceOptionsDialogListener optionsDlg = new PreferenceOptionsDialogListener(this, categoryScreen);
		populateColorPreferences(categoryScreen, optionsDlg);

		//the category screen should be used for export/import too
		PreferenceScreen categoryExportScreen = (PreferenceScreen)findPreference("prefScreen_categories_export");
		PreferenceScreen categoryImportScreen = (PreferenceScreen)findPreference("prefScreen_categories_import");
		CategoryImportExportClickListener catImExLstner = new CategoryImportExportClickListener(this, categoryScreen, optionsDlg);
		categoryExportScreen.setOnPreferenceClickListener(catImExLstner);
		categoryImportScreen.setOnPreferenceClickListener(catImExLstner);

		// These populate methods iterate the calendars field that loadCalendars filled above, so
		// they must run after it.
		populateCalendarsToShow();
		populateCalendarsToSync();
		populateCalendarColors();
		populateColorProfiles();

		//USER: import and export events as CSV-file
		Preference importret = (Preference) this.findPreference("pref_createCSVTemplate");		
		importret.setOnPreferenceClickListener(new ResetToastClickListener(this));
		Preference impret = (Preference) this.findPreference("pref_importCSVTemplateEvents");		
		impret.setOnPreferenceClickListener(new VersionToastClickListener(this));
		importret = (Preference) this.findPreference("pref_importCSVEvents");		
		importret.setOnPreferenceClickListener(new FileExplorerClickListener(this));
		Preference exportret = (Preference) this.findPreference("pref_exportEvents");		
		exportret.setOnPreferenceClickListener(new ExportClickListener(this));

		//USER: import and delete stickers
		Preference prefImportSticker = (Preference) this.findPreference("pref_importSticker");		
		prefImportSticker.setOnPreferenceClickListener(new SyncPreferenceClickListener(this));
		Preference prefDeleteSticker = (Preference) this.findPreference("pref_deleteSticker");		
		prefDeleteSticker.setOnPreferenceClickListener(new ResetColorsClickListener(this));

		//USER: use contact's events color for ALL contact's events
		ContactsColorToggleListener lstnr = new ContactsColorToggleListener(this);
		Preference usecol = (Preference)findPreference("pref_useContactsEventColor");
		usecol.setOnPreferenceChangeListener(lstnr);
		// The contact color picker is enabled according to the checkbox state at creation time.
		CheckBoxPreference ch = (CheckBoxPreference)findPreference("pref_useContactsEventColor");
		usecol = (Preference)findPreference("pref_contactsEventColor");
		usecol.setEnabled(ch.isChecked());

		EventToggleListener coltog = new EventToggleListener(this);
		Preference preftog = (Preference)findPreference("pref_eventColorSync");
		preftog.setOnPreferenceChangeListener(coltog);

		//USER: create and delete calendars
		PreferenceScreen picker = (PreferenceScreen)findPreference("prefScreen_createCalendar");
		picker.setOnPreferenceClickListener(new CalendarColorDialogListener(this));
		picker = (PreferenceScreen)findPreference("prefScreen_deleteCalendar");
		picker.setOnPreferenceClickListener(new CalendarListDialogListener(this));

		Preference pref = (Preference) this.findPreference("default_weatherLocation");
		pref.setOnPreferenceClickListener(new ShowDialogClickListener(this));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Shows the saved weather location as the summary; the "" default leaves it empty when
		// nothing is saved.
		String s = prefs.getString("default_weatherLocation", "");
		if (s != null)
		{	pref.setSummary(s);
		}

		//USER: choose the key to encrypt events
		Preference keyChooser = (Preference) this.findPreference("pref_chooseKey");
		// configureEncryption runs before the key chooser listener is attached; it only changes
		// enabled state and the privacy click listener.
		configureEncryption();
		SyncClickListener listener = new SyncClickListener(this, prefs);
		keyChooser.setOnPreferenceClickListener(listener);

		//save task accounts
		taskAccounts = prefs.getStringSet("pref_taskAccounts", null);
		if (taskAccounts == null)
		{	taskAccounts = new HashSet();
		}

		//remove the task settings
		PreferenceScreen tasks = (PreferenceScreen)findPreference("prefScreen_tasks");
		PreferenceCategory generalSettings = (PreferenceCategory) findPreference("pref_categoryGeneral");
		generalSettings.removePreference(tasks);

		PreferenceScreen tasksScreen = (PreferenceScreen) findPreference("tasksView");
		Preference tasksGoogle = tasksScreen.findPreference("taskView_showGoogleTasks");
		tasksScreen.removePreference(tasksGoogle);
		tasksGoogle = tasksScreen.findPreference("taskView_showGoogleTasksOnlyInTasksView");
		tasksScreen.removePreference(tasksGoogle);

		//disable the privacy screen for free
		if (getPackageName().contains("free"))
		{	PreferenceScreen cat = (PreferenceScreen) findPreference("pref_privacy");
			if (cat != null)
			{	cat.setSummary(StringIds.privacyFreeSummary);
				cat.setEnabled(false);
			}
		}
	}

	@Override
	protected void onPause()
	{
		// The calendars are written back only when at least one of the three change flags is set.
		super.onPause();
		if (calendarsToShowChanged || calendarsToSyncChanged || calendarColorsChanged)
		{
			CalendarStore.updateCalendars(calendars, this);
		}
	}

	/**
	 * Only accounts with accessLevel of at least 400 are listed as default calendar choices. Names
	 * serve as both entries and values, and setEntryDetails gets the accounts in the same order.
	 */
	final void loadCalendars()
	{
		ArrayList visible = new ArrayList();
		ArrayList vis = new ArrayList();

		CalendarListPreference defaultCalendar = (CalendarListPreference) this.findPreference("default_calendar");

		calendars = CalendarStore.loadCalendarMap(this, false);
		//USER: only show calendars with the ability to change events

		for (CalendarAccount account : (Collection<CalendarAccount>) calendars.values())
		{
			if (account.accessLevel >= 400)
			{
				visible.add(account);
				vis.add(account.getName());
			}
		}

		//USER: use only writable accounts
		defaultCalendar.setEntryDetails(visible);

		defaultCalendar.setEntries((String[]) vis.toArray(new String[0]));
		defaultCalendar.setEntryValues((String[]) vis.toArray(new String[0]));
	}

	/**
	 * removeAll runs first so that a repeated call does not add duplicate rows. Each checkbox
	 * starts from isVisible, and the account is recorded in preferenceCalendars for the change
	 * listener.
	 */
	final void populateCalendarsToShow()
	{
		PreferenceScreen rem = (PreferenceScreen) findPreference("prefScreen_calendarsToShow");
		rem.removeAll();
		PreferenceChangeListener2 lstnr = new PreferenceChangeListener2(this);
		for (CalendarAccount account : (Collection<CalendarAccount>) calendars.values())
		{
			CheckBoxPreference pref = new CheckBoxPreference(this);
			rem.addPreference(pref);

			pref.setTitle(account.getName());
			pref.setSummary(account.accountName);
			pref.setChecked(account.isVisible());
			pref.setOnPreferenceChangeListener(lstnr);
			preferenceCalendars.put(pref, account);
		}
	}

	/**
	 * Builds the same kind of list as populateCalendarsToShow, but the checkboxes start from
	 * isSynced and use their own change listener.
	 */
	@SuppressLint("NewApi")
	final void populateCalendarsToSync()
	{
		PreferenceScreen rem = (PreferenceScreen) findPreference("prefScreen_calendarsToSync");
		rem.removeAll();
		PreferenceChangeListener lstnr = new PreferenceChangeListener(this);
		for (CalendarAccount account : (Collection<CalendarAccount>) calendars.values())
		{
			CheckBoxPreference pref = new CheckBoxPreference(this);
			rem.addPreference(pref);

			pref.setTitle(account.getName());
			pref.setSummary(account.accountName);
			pref.setChecked(account.isSynced());
			pref.setOnPreferenceChangeListener(lstnr);
			preferenceCalendars.put(pref, account);
		}
	}

	/**
	 * Each row shows the account's current color and opens the color dialog through the shared
	 * click listener; the account is recorded in preferenceCalendars.
	 */
	final void populateCalendarColors()
	{
		PreferenceScreen rem = (PreferenceScreen) findPreference("prefScreen_calendarsColor");
		rem.removeAll();
		ColorPreferenceClickListener lstnr = new ColorPreferenceClickListener(this);
		for (CalendarAccount account : (Collection<CalendarAccount>) calendars.values())
		{
			ColorPreference pref = new ColorPreference(this);
			rem.addPreference(pref);

			pref.setTitle(account.getName());
			pref.setSummary(account.accountName);
			pref.setColor(account.getColor());
			pref.setOnPreferenceClickListener(lstnr);
			preferenceCalendars.put(pref, account);
		}
	}

	//USER: create color category preference screen
	private void populateColorPreferences(PreferenceScreen root, Preference.OnPreferenceClickListener lstnr)
	{
		// The screen is cleared first, because this also runs after renames and imports through
		// refreshCategoryPreferences.
		root.removeAll();

		// getAll holds both the color keys and the suffixed setting keys. Of "Work",
		// "Work_asBackground" and "Work_defaultTitle", only "Work" becomes a preference, and the
		// order follows the map's iteration order.
		Map colors = categoryPrefs.getAll();
		Iterator rem = colors.keySet().iterator();
		while (rem.hasNext())
		{
			String cat = (String) rem.next();
			if (cat.endsWith("_asBackground"))
			{	continue;
			}
			if (cat.endsWith("_hideEventTitle"))
			{	continue;
			}
			//skip the default parameters of the category
			if (cat.endsWith("_defaultTitleEnabled"))
			{	continue;
			}
			if (cat.endsWith("_defaultTitle"))
			{	continue;
			}
			if (cat.endsWith("_defaultTimeEnabled"))
			{	continue;
			}
			if (cat.endsWith("_defaultAllDay"))
			{	continue;
			}
			if (cat.endsWith("_defaultStartTime"))
			{	continue;
			}
			if (cat.endsWith("_defaultEndTime"))
			{	continue;
			}
			if (cat.endsWith("_defaultSticker"))
			{	continue;
			}
			if (cat.endsWith("_defaultStickerProvider"))
			{	continue;
			}

			// Gray 0x7f7f7f is the same default color that the color dialog uses in category mode.
			int color = categoryPrefs.getInt(cat, Color.parseColor("#7f7f7f"));
			ColorPreference pref = new ColorPreference(this);
			root.addPreference(pref);

			pref.setTitle(cat);
			pref.setColor(color);
			pref.setOnPreferenceClickListener(lstnr);
		}
	}

	/**
	 * Adds one sub-screen per profile, numbered 1 to numProfiles. Profile numbers stored in
	 * preferences and intents are i - 1.
	 */
	private void populateColorProfiles()
	{
		PreferenceScreen profile = (PreferenceScreen) findPreference("prefScreen_colorProfiles");

		//attached to view to enable listeners (e.g. ProfileSelectListener)
		BaseAdapter ad = (BaseAdapter)profile.getRootAdapter();

		// The element names and the element keys are parallel arrays read at the same index j; the
		// loop runs over keys.length.
		String[] prefs = this.getResources().getStringArray(ResourceIds.colorProfileElementNames);
		String[] keys = this.getResources().getStringArray(ResourceIds.colorProfileElementKeys);

		int numProfiles = colorProfilePrefs.getInt("numProfiles", 0);
		int defaultProfile = colorProfilePrefs.getInt("defaultProfile", 0);

		DefaultColorClickListener lstnr = new DefaultColorClickListener(this);
		ProfileSelectListener defSel = new ProfileSelectListener(this, ad);
		DefaultProfileCheckListener defSubmenuSel = new DefaultProfileCheckListener(this);

		int i;
		for (i = 1; i <= numProfiles; i++)
		{
			String profileName;
			// the first two profiles are the default profiles
			if (i <= 2)
			{	profileName = getResources().getString(StringIds.colorProfileDefaultName) + " " + i;
			}
			else
			{	profileName = getResources().getString(StringIds.colorProfileUserName) + " " + (i - 2);
			}
			PreferenceScreen pref = getPreferenceManager().createPreferenceScreen(this);
			profile.addPreference(pref);

			//USER: label default profile for the user
			if (i - 1 == defaultProfile)
			{	profileName += " (" + getResources().getString(StringIds.defaultLabel) + ")";
			}
			pref.setTitle(profileName);

			//use profile prefix instead of profile to avoid preference ambiguity
			pref.setKey("cps_" + (i - 1));

			//add checkbox for default profile
			CheckBoxPreference def = new CheckBoxPreference(pref.getContext());
			pref.addPreference(def);
			def.setTitle(StringIds.defaultProfileOption);

			//USER: set active profile
			if (i - 1 == defaultProfile)
			{	def.setChecked(true);
			}
			else
			{	def.setChecked(false);
			}

			// The intent carries the zero-based profile number so that the select listener knows
			// which profile was ticked.
			Intent intent = new Intent();
			//USER: call back this activity on default selection
			intent.setClass(this, CalendarPreferencesActivity.class);
			intent.putExtra("profileNum", i - 1);
			def.setIntent(intent);
			def.setOnPreferenceClickListener(defSel);

			// Only user profiles (i > 2) get an elements screen with editable colors; the two
			// default profiles offer only the default checkbox.
			if (i > 2)
			{
				PreferenceScreen elements = getPreferenceManager().createPreferenceScreen(pref.getContext());
				elements.setTitle(StringIds.colorProfileElementsTitle);

				for (int j = 0; j < keys.length; j++)
				{
					ColorPreference color = new ColorPreference(this);
					elements.addPreference(color);
					color.setTitle(prefs[j]);

					//NOTE: build intent for color picker to edit profile colors
					Intent intent2 = new Intent();
					//USER: call back this activity for settings change
					intent2.setClass(this, CalendarPreferencesActivity.class);
					String key = keys[j];

					// For i = 3 the prefix is "cp2_", and each element key is appended to it to
					// read the stored color.
					String profPrefix = "cp" + (i - 1) + "_";
					//USER: set active profile as caller
					intent2.putExtra("profileNum", i - 1);
					intent2.putExtra("element", key);

					String prefKey = profPrefix + key;
					int colour = colorProfilePrefs.getInt(prefKey, 0);

					color.setColor(colour);

					color.setIntent(intent2);
					//USER: must use preference listener for intent to work
					color.setOnPreferenceClickListener(lstnr);
				}
				pref.addPreference(elements);
			}

			pref.setOnPreferenceClickListener(defSubmenuSel);
		}
	}

	/**
	 * Splits the color into channels and writes them into the text fields, the seek bars and the
	 * preview. Color.rgb drops alpha, so 0xFF3366CC shows as 51, 102 and 204 with an opaque
	 * preview.
	 */
	private static void updateColorFields(Dialog dlg, int colour)
	{
		int r = Color.red(colour);
		int b = Color.blue(colour);
		int g = Color.green(colour);

		((TextView)dlg.findViewById(ViewIds.editRed)).setText(String.valueOf(r));
		((TextView)dlg.findViewById(ViewIds.editGreen)).setText(String.valueOf(g));
		((TextView)dlg.findViewById(ViewIds.editBlue)).setText(String.valueOf(b));

		((SeekBar)dlg.findViewById(ViewIds.seekRed)).setProgress(r);
		((SeekBar)dlg.findViewById(ViewIds.seekGreen)).setProgress(g);
		((SeekBar)dlg.findViewById(ViewIds.seekBlue)).setProgress(b);
		dlg.findViewById(ViewIds.colorPreview).setBackgroundColor(Color.rgb(r, g, b));
	}

	@Override
	@Deprecated
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		// Ids 0 and 1 are the start and end pickers of the category-defaults dialog; the 24-hour
		// mode follows the system setting.
		if (id == 0)
		{
			dialog = new TimePickerDialog(this, startTimeListener, startHour, startMinute, DateFormat.is24HourFormat(this));
		}
		else if (id == 1)
		{
			dialog = new TimePickerDialog(this, endTimeListener, endHour, endMinute, DateFormat.is24HourFormat(this));
		}
		else if (id == 1000)
		{
			//USER: launch dialog for location search for weather
			try
			{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				// The language of the current locale and the saved units preference are handed to
				// the search listener.
				String l = this.getResources().getConfiguration().locale.getLanguage();
				String u = prefs.getString("default_weatherUnits", "");
				// custom dialog
				dialog = new Dialog(this);

				dialog.setContentView(ResourceIds.dialogWeatherLocation);
				dialog.setTitle(StringIds.weatherLocationTitle);

				// The list and the progress bar are stored on the activity so that the search and
				// selection listeners can update them.
				this.weatherListView = (ListView)dialog.findViewById(ViewIds.listWeatherLocations);
				this.weatherProgressBar = (ProgressBar)dialog.findViewById(ViewIds.progressWeather);

				//USER: add buttons for search and cancel
				ProgressBar p = weatherProgressBar;
				EditText t = (EditText)dialog.findViewById(ViewIds.editWeatherSearch);

				ImageButton ok = (ImageButton)dialog.findViewById(ViewIds.buttonWeatherSearch);
				View.OnClickListener bok = new SearchClickListener(this, p, t, l, u);
				ok.setOnClickListener(bok);

				Button cancel = (Button)dialog.findViewById(ViewIds.buttonWeatherCancel);
				View.OnClickListener bcancel = new DismissDialogClickListener2(this, dialog);
				cancel.setOnClickListener(bcancel);

				WeatherLocationItemClickListener selectLocation = new WeatherLocationItemClickListener(this, prefs, dialog);
				this.weatherListView.setOnItemClickListener(selectLocation);

				// The location dialog is shown here; the null return leaves showDialog nothing to
				// manage, so a fresh dialog is built each time.
				dialog.show();
			}
			catch (Exception ex)
			{
				// A failure while building the dialog is only printed, and null is returned as
				// before.
				ex.printStackTrace();
			}
			// the location dialog is shown directly and not managed by the activity
			dialog = null;
		}
		return (dialog);
	}

	@Override
	@Deprecated
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Managed dialogs are reused, so each showing resets the picker to the current field
		// values.
		if (id == 0)
		{
			((TimePickerDialog) dialog).updateTime(startHour, startMinute);
		}
		else
		{	// prepare dialog
			if (id == 1)
			{
				((TimePickerDialog) dialog).updateTime(endHour, endMinute);
			}
		}
	}

	//USER: react to the file explorer, the sticker explorer and the OpenPGP user interaction
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{	
		// The file explorer returns a "filepath" extra; the file is imported as CSV, and the count
		// that importCsvFile returns is shown in a toast.
		case 100:
		{
			if (data != null)
			{
				Bundle b = data.getExtras();
				if (b != null)
				{
					String filename = b.getString("filename");
					String filepath = b.getString("filepath");
					File f = new File(filepath);
					int ret = PersonalCalendarMain.dataManager.importCsvFile(f);
					String info = ret + " " + getString(StringIds.eventsImported);
					Toast.makeText(this, info, Toast.LENGTH_LONG).show();
				}
			}
			break;
		}
		// The sticker explorer from openStickerExplorer reports its "imports" count in the extras.
		case 101:
		{
			if (data != null)
			{
				Bundle b = data.getExtras();
				int ret = b.getInt("imports");

				String info = ret + " " + getString(StringIds.stickersImported);
				Toast.makeText(this, info, Toast.LENGTH_LONG).show();
			}
			break;
		}
		// After the user interaction launched by decryptPgpText, decryption is retried with the
		// same stored encrypted text.
		case 9913:
		{
			if (resultCode == RESULT_OK)
			{	decryptPgpText();
			}
			break;
		}
		// After the user interaction from the key-id step, the whole verification restarts from
		// the test encryption.
		case 9915:
		{
			if (resultCode == RESULT_OK)
			{	verifyPgpAccount();
			}
			break;
		}
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Only an exact, case-insensitive match with the app's main package name keeps the key chooser
	 * and the encryption checkbox enabled. Any other package gets a privacy click listener
	 * instead.
	 */
	private void configureEncryption()
	{
		Preference keyChooser = (Preference) this.findPreference("pref_chooseKey");

		if (!getPackageName().equalsIgnoreCase("de.meldaza.personalcalendar"))
		{
			keyChooser.setEnabled(false);
			Preference pref = this.findPreference("pref_encryptEvents");
			pref.setEnabled(false);
			pref = (Preference)findPreference("pref_privacy");
			pref.setOnPreferenceClickListener(new BackupClickListener(this));
		}
	}

	//shows the writable and visible calendars, requires OpenKeychain
	public final void showKeyChooser()
	{
		PackageManager pm = getPackageManager();

		try
		{
			pm.getPackageInfo("org.sufficientlysecure.keychain", PackageManager.GET_ACTIVITIES);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			PersonalCalendarMain.showMessageDialog(this, getString(StringIds.keychainMissingTitle), getString(StringIds.keychainMissingMessage), null);
			return;
		}

		Dialog dlg = new Dialog(this);
		dlg.setTitle(StringIds.chooseKeyTitle);
		dlg.setContentView(ResourceIds.dialogCalendarList);

		ArrayList calendars = new ArrayList();
		// Reloads the calendars field, and the local list keeps only writable (access of at least
		// 400) and visible accounts for selection.
		this.calendars = CalendarStore.loadCalendarMap(this, false);

		//USER: only show calendars with the ability to change events
		for (CalendarAccount account : (Collection<CalendarAccount>) this.calendars.values())
		{
			if (account.accessLevel >= 400 && account.isVisible())
			{
				calendars.add(account);
			}
		}
		CalendarListAdapter adapter = new CalendarListAdapter(this, ResourceIds.calendarListItem, calendars, false);

		ListView list = (ListView)dlg.findViewById(ViewIds.listCalendars);
		list.setAdapter(adapter);
		// The item listener receives the dialog and the filtered list, so a position maps onto
		// that list and not onto the full map.
		list.setOnItemClickListener(new EventItemClickListener(this, dlg, calendars));

		Button b = (Button)dlg.findViewById(ViewIds.buttonListCancel);
		b.setText(android.R.string.cancel);
		b.setOnClickListener(new CloseDialogClickListener(this, dlg));

		dlg.show();
	}

	/**
	 * Test-encrypts "Test" for pgpAccount. Result 1 stores the armored output and hands over to
	 * decryptPgpText, skipping the key-id step. Result 2 goes straight to the key-id step. Result
	 * 0 deletes the stored account keys but still reaches the key-id step.
	 */
	public final void verifyPgpAccount()
	{
		if (pgpAccount == null)
		{	return;
		}

		OpenPgpServiceConnection connection = CalendarStore.getPgpApi(this.getApplicationContext());
		OpenPgpApi api = new OpenPgpApi(this, connection.getService());
		Intent data = new Intent();

		data.setAction("org.openintents.openpgp.action.ENCRYPT");
		//USER: try to encrypt something to get passphrase
		data.putExtra("account_name", pgpAccount);
		data.putExtra("user_ids", new String[]{pgpAccount});
		
		data.putExtra("ascii_armor", true);
		
		boolean canSave = true;
		boolean removeAccount = false;
		try
		{
			InputStream is = new ByteArrayInputStream("Test".getBytes("UTF-8"));
			ByteArrayOutputStream os = new ByteArrayOutputStream();

			// executeApi writes the encrypted bytes into os, and the returned intent carries
			// "result_code".
			Intent pendingIntent = api.executeApi(data, is, os);
			int code = pendingIntent.getIntExtra("result_code", 0);

			// 0: error, 1: success, 2: user interaction required
			switch(code) 
			{
			case 1:
				try
				{
					String q = "result: " + os.toByteArray().length + " str=" + os.toString("UTF-8");
				}
				catch (UnsupportedEncodingException ex)
				{
					
				}

				pgpEncryptedText = os.toString("UTF-8");
				decryptPgpText();
				canSave = false;
				break;
			case 2:
				break;
			case 0:
				removeAccount = true;
				break;
			default:
				canSave = false;
				break;
			}
		}
		catch (UnsupportedEncodingException e)
		{
			canSave = false;
			removeAccount = true;
		}
		// Removal uses pgpSettings.getId(), so pgpSettings must be set whenever this branch can
		// run.
		if (removeAccount)
		{	
			PreferenceStore prefs = PreferenceStore.get(this.getApplicationContext(), getString(StringIds.pgpPreferencesName), Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			//USER: use unique preference for id and property
			edit.remove("pref_PGPAccount#" + pgpSettings.getId());
			edit.remove("pref_PGPPasswd#" + pgpSettings.getId());
			edit.commit();
			
			PersonalCalendarMain.showMessageDialog(this, getString(StringIds.pgpTitle), 
				getString(StringIds.pgpAccountRemoved), null);
		}

		if (canSave)
		{
			data = new Intent();
			data.setAction("org.openintents.openpgp.action.GET_KEY_IDS");
						
			data.putExtra("account_name", pgpAccount);
			data.putExtra("user_ids", new String[]{pgpAccount});
			// The key-id query sends no data streams; only the returned result code and pending
			// intent are used.
			Intent keyIdsResult = api.executeApi(data, (InputStream) null, null);
			
			int code = keyIdsResult.getIntExtra("result_code", 0);

			switch(code)
			{
			case 0: 
			{
				PreferenceStore prefs = PreferenceStore.get(this.getApplicationContext(), getString(StringIds.pgpPreferencesName), Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				//USER: use unique preference for id and property
				edit.remove("pref_PGPAccount#" + pgpSettings.getId());
				edit.remove("pref_PGPPasswd#" + pgpSettings.getId());
				edit.commit();
				
				PersonalCalendarMain.showMessageDialog(this, getString(StringIds.pgpTitle), 
					getString(StringIds.pgpAccountRemoved), null);
				
				break;
			}
			case 2:
			{
				// On result 2, the pending intent from the service is launched under code 9915.
				// onActivityResult then reruns verifyPgpAccount, and a failure to send is ignored.
				this.showMessage("RESULT_CODE_USER_INTERACTION_REQUIRED");
				PendingIntent request = keyIdsResult.getParcelableExtra("intent");	        

				try
				{	startIntentSenderFromChild(this, request.getIntentSender(), 9915, null, 0, 0, 0);
				}
				catch (IntentSender.SendIntentException e)
				{
				}
				
				break;
			}
			default:
			{
				break;
			}
			}
		}
	}
	
	/**
	 * Decrypts pgpEncryptedText, which verifyPgpAccount has to set first. The passphrase is added
	 * only when one is held.
	 */
	private void decryptPgpText()
	{
		if (pgpAccount == null)
		{	return;
		}

		OpenPgpServiceConnection connection = CalendarStore.getPgpApi(this.getApplicationContext());
		OpenPgpApi api = new OpenPgpApi(this, connection.getService());
		Intent data = new Intent();

		data.setAction("org.openintents.openpgp.action.DECRYPT_VERIFY");
		data.putExtra("account_name", pgpAccount);
		if (pgpPassphrase != null)
		{	data.putExtra("passphrase", pgpPassphrase);
		}
		data.putExtra("ascii_armor", true);

		try
		{
			//USER: decrypted text as byte stream with input and output
			InputStream is = new ByteArrayInputStream(pgpEncryptedText.getBytes("UTF-8"));
			ByteArrayOutputStream os = new ByteArrayOutputStream();

			Intent pendingIntent = api.executeApi(data, is, os);
			int code = pendingIntent.getIntExtra("result_code", 0);

			// 0: error, 1: success, 2: user interaction required
			switch(code) 
			{
			case 0:
			{
				PreferenceStore prefs = PreferenceStore.get(this.getApplicationContext(), getString(StringIds.pgpPreferencesName), Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				//USER: use unique preference for id and property
				edit.remove("pref_PGPAccount#" + pgpSettings.getId());
				edit.remove("pref_PGPPasswd#" + pgpSettings.getId());
				edit.commit();
				PersonalCalendarMain.showMessageDialog(this, getString(StringIds.pgpTitle), 
					getString(StringIds.pgpAccountRemoved), null);
				break;
			}
			// On success the calendar is marked as encrypted for the account and the activity
			// result is set to 5. The account and passphrase are then saved under the same
			// id-based keys that the error paths remove.
			case 1:
			{
				pgpSettings.setEncryption(true, pgpAccount);
				setResult(5);
				PreferenceManager.getDefaultSharedPreferences(this);
				// Rerun so that the enabled state of the encryption preferences matches the
				// current package.
				configureEncryption();
				try
				{
					String q = "result: " + os.toByteArray().length + " str=" + os.toString("UTF-8");
				}
				catch (UnsupportedEncodingException ex)
				{
					
				}
				PreferenceStore prefs = PreferenceStore.get(this.getApplicationContext(), getString(StringIds.pgpPreferencesName), Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				//USER: save the checked account and passphrase
				edit.putString("pref_PGPAccount#" + pgpSettings.getId(), pgpAccount);
				edit.putString("pref_PGPPasswd#" + pgpSettings.getId(), pgpPassphrase);
				edit.commit();
				PersonalCalendarMain.showMessageDialog(this, getString(StringIds.pgpTitle), 
					getString(StringIds.pgpAccountSaved), null);
				break;
			}
			case 2:
			{
				// On result 2, the service's pending intent is launched under code 9913, and
				// onActivityResult calls this method again.
				PendingIntent req = pendingIntent.getParcelableExtra("intent");	        

				try
				{	startIntentSenderFromChild(this, req.getIntentSender(), 9913, null, 0, 0, 0);
				}
				catch (IntentSender.SendIntentException e)
				{
				}
				break;
			}
			default:
				break;
			}
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Posts the toast through runOnUiThread, so callers on other threads can use it too.
	 */
	final void showMessage(String text)
	{
		runOnUiThread(new ToastRunnable(this, text));
	}
}
