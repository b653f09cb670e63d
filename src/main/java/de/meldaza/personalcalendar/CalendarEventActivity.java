/*
 * Edits one calendar event or task: the launching intent's extras fill the form, and when the user
 * leaves, the form is packed back into a result intent for the caller to save. onCreate reads
 * preferences, inflates the event or task layout and binds the views. restoreFromBundle then runs
 * loadEventFromBundle, applyAllDayState and loadColorAndSticker, followed by tabs, listeners, time
 * zones and the calendar list; the same path rebuilds the screen from saved instance state. Start
 * and end live in two Calendar fields that are shifted from the event's time zone into the device
 * zone on load and shifted back on save. Rule, color and reminder editing run in child activities
 * whose results arrive in onActivityResult by request code, while the date and time pickers are
 * managed dialogs whose listeners write into the same calendars.
 */
package de.meldaza.personalcalendar;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeSet;

import de.meldaza.personalcalendar.utils.AttendeeListAdapter;
import de.meldaza.personalcalendar.utils.CalendarListAdapter;
import de.meldaza.personalcalendar.utils.ForecastAdapter;
import de.meldaza.personalcalendar.utils.ItemList;
import de.meldaza.personalcalendar.utils.LocationSuggestionAdapter;
import de.meldaza.personalcalendar.utils.TimeOfDayCallback;
import de.meldaza.personalcalendar.utils.WeatherForecast;
import unnamed.Attendee2;
import unnamed.CalendarAccount;
import unnamed.CalendarEvent;
import unnamed.CalendarResources;
import unnamed.CalendarStore;
import unnamed.IconEntry;
import unnamed.StringIds;
import unnamed.ViewIds;

/**
 * Task screens reuse this class through CalendarTaskActivity, so every instanceof check below
 * skips the event-only parts (location adapter, stickers, attendees, zone labels, encryption) when
 * a task is edited.
 */
public class CalendarEventActivity extends PCalActivity implements PopupMenu.OnMenuItemClickListener
{
    static final String LOG_TAG = CalendarEventActivity.class.getSimpleName();
    // 24 -> 24 hours, 12 -> 12 hours
    private static int timeFormat = 24;
    // feature flag to switch between own dialog and default dialog
    private boolean ownTimeDialog = false;
    // feature flag to show hint for time/date dialog
    boolean hintTimeEdit;
    // calendar data access
    protected CalendarStore attendeeLookup;
    // calendar supports the extended availability values
    boolean availabilityEnabled;
    // encryption of event
    private boolean encryptionAvailable = false;
    /**
     * Taken from the bundle in setupEncryption only when the selected calendar has a non-empty
     * stored password; otherwise it keeps its default.
     */
    private boolean encrypted = false;
    // selected calendar
    CalendarAccount selectedCalendar;
    //
    private int eventId;
    // LOCATION
    //
    AutoCompleteTextView locationField;
    private LocationSuggestionAdapter locationAdapter;
    private ImageButton contactsButton, clearLocationButton;
    ImageButton weatherButton;
    TextView startZoneLabel, endZoneLabel;
    /**
     * Reset to black each time showColorDialog opens; a request code 3 result overwrites it and
     * the two picked flags and paints the preview inside openDialog.
     */
    int pickedColorEvent;
    boolean pickedColorAsBackground, pickedHideEventTitle;
    ImageButton stickerButton;
    int stickerProvider;
    /**
     * Weather forecasts for the weather tab; showForecast lists attendeeList's entries and falls
     * back to fallbackAttendeeList only when attendeeList is null.
     */
    WeatherForecast fallbackAttendeeList, attendeeList;
    /**
     * Prefilled into the search field of the location dialog opened by showLocationChoice.
     */
    String addressText;
    // can modify event
    private boolean canModify;

    // start time and date
    protected Calendar startCalendar, endCalendar;
    // mode of editing
    protected int editMode;
    //
    protected boolean isTask;
    /**
     * allDay is set only from the bundle; save paths read allDayCheck directly, but
     * updateTimeLabels and applyAllDayState still go by this field.
     */
    private boolean allDay, ruleActivated, ruleShowRepeats, colorIndividual;
    private boolean colorAsBackground, hideEventTitle;
    //
    protected EditText titleField;
    protected Button startTimeButton, startDateButton;
    protected Button endTimeButton, endDateButton;
    protected CheckBox allDayCheck;
    protected Spinner timeZoneSpinner;
    protected String timeZone;
    //
    protected Spinner calendarSpinner;
    protected int calendarId;
    //
    protected EditText descriptionField;
    protected boolean zoneChanged;
    //
    protected Button categoryButton;
    /**
     * Holds the last dialog from showColorDialog so onActivityResult can reach its preview view
     * after a color has been picked.
     */
    protected Dialog openDialog;
    protected String category;
    //
    protected Button colorButton;
    protected View colorPreview;
    // end
    // RULE
    //
    protected Button repeatButton;
    protected Button ruleEditButton;
    /**
     * Recurrence parts are sent to RuleEditActivity separately, updated from its result, and
     * copied into the result intent; rrule travels alongside them unchanged unless the rule editor
     * returns a new one.
     */
    private int ruleInterval, ruleBySetPos, ruleCount;
    private String ruleFrequence, ruleUntil;
    protected String ruleByDay, ruleByMonthDay, ruleByMonth, rrule;
    // end
    // COLOR
    //
    protected Button colorEditButton;
    /**
     * Only used as the event color when colorIndividual is true; otherwise the button shows the
     * calendar-color label and the preview is not repainted.
     */
    private int colorEvent;
    // end
    // REMINDERS
    //
    protected Button reminderCountButton;
    protected Button remindersEditButton;
    // event is copied in memory, not edited or newly created
    protected boolean copyEvent = false;
    // reminders as string
    private String reminders;
    // reminders modified
    private boolean remindersModified;
    /**
     * When set, the matching date and time buttons show "-" instead of a formatted value.
     */
    protected boolean startHidden = false, endHidden = false;
    // end
    //
    String stickerId = "-1";
    // show weather if feature is activated
    private boolean showWeather = false;
    //
    private boolean weatherFetched = false;
    // lower version of date dialog flag
    private boolean oldDateDialog = false;
    // callback to date dialog to set date for start date
    private DatePickerDialog.OnDateSetListener startDateListener = new CalendarEventDateListener(this);
    // callback to date dialog to set date for end date
    private DatePickerDialog.OnDateSetListener endDateListener = new DateSetListener(this);
    /**
     * Each listener is created once per activity and handed to the dialogs built in
     * onCreateDialog; ownTimeDialog decides whether the TimePickerDialog listener or the
     * TimeOfDayCallback of each pair is used.
     */
    private TimePickerDialog.OnTimeSetListener startTimeListener = new TimePickerListener(this);
    private TimeOfDayCallback startTimeDialogListener = new TimeOfDayListener(this);
    private TimePickerDialog.OnTimeSetListener endTimeListener = new CalendarEventTimeListener(this);
    private TimeOfDayCallback endTimeDialogListener = new CalendarEventTimeSetListener(this);

    /**
     * Shows the locations found for the weather search, or fetches the
     * weather right away if exactly one location was found.
     */
    static void showLocationChoice(CalendarEventActivity activity, ItemList result)
    {
	// The unit preference defaults to metric when unset, as for the main's forecast, and is passed
	// on unchanged to the search or fetch.
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
	String lang = activity.getResources().getConfiguration().locale.getLanguage();
	String unit = prefs.getString("default_weatherUnits", "metric");

	// Any count other than one, including zero, opens the chooser so the user can refine the
	// search; only a single hit skips straight to the fetch.
	if (result.getSize() != 1) {
	    try {
		Dialog dialog = new Dialog(activity);
		dialog.setContentView(CalendarResources.weatherLocationDialog);
		dialog.setTitle(StringIds.weatherLocationTitle);
		EditText input = (EditText) dialog.findViewById(ViewIds.weatherLocationInput);
		// The address text is used as the starting query, so the user edits rather than retypes
		// it.
		input.setText(activity.addressText);
		((ImageButton) dialog.findViewById(ViewIds.weatherSearchButton))
			.setOnClickListener(new SearchStartClickListener(activity, input, lang, unit, dialog));
		((Button) dialog.findViewById(ViewIds.weatherCancelButton))
			.setOnClickListener(new DismissClickListener(activity, dialog));
		ListView list = (ListView) dialog.findViewById(ViewIds.weatherLocationList);
		ArrayAdapter adapter = (ArrayAdapter) list.getAdapter();
		// A fresh list gets a new adapter over the result items; an existing adapter is cleared
		// and refilled so the list view keeps the same adapter instance.
		if (adapter == null) {
		    list.setAdapter(new ArrayAdapter(activity, android.R.layout.simple_list_item_1, result.getItems()));
		} else {
		    adapter.clear();
		    // ArrayAdapter.addAll exists only from API 11, so older devices add the items one at a
		    // time.
		    if (Build.VERSION.SDK_INT >= 11) {
			adapter.addAll(result.getItems());
		    } else {
			for (Object item : result.getItems()) {
			    adapter.add(item);
			}
		    }
		    adapter.notifyDataSetChanged();
		}
		list.setOnItemClickListener(new CountryItemClickListener(activity, dialog, lang, unit));
		dialog.show();
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	} else {
	    // With exactly one result the query becomes "name, country" of that entry, for example
	    // "Paris, FR", and the weather is fetched at once.
	    activity.fetchWeather(result.getItem(0).getName() + ", " + result.getItem(0).getCountry(), lang, unit);
	}
    }

    static boolean disableTimeEditHint(CalendarEventActivity activity, boolean value)
    {
	// The passed value is not read; the hint flag is always cleared and false is always returned.
	activity.hintTimeEdit = false;
	return false;
    }

    static void resetAvailability(CalendarEventActivity activity, int availability)
    {
	// The availability argument is not read; the spinner is always rebuilt and set to 0.
	activity.setAvailability(0);
    }

    static void refreshCategoryLabel(CalendarEventActivity activity)
    {
	activity.updateCategoryLabel();
    }

    /**
     * Opens the dialog for picking a color.
     */
    static void showColorDialog(CalendarEventActivity activity)
    {
	Dialog dialog = new Dialog(activity);
	activity.openDialog = dialog;
	// Starts from black so the dialog never shows a color left over from an earlier pick.
	activity.pickedColorEvent = Color.BLACK;
	dialog.setContentView(CalendarResources.colorPickDialog);
	dialog.setTitle(activity.getResources().getString(StringIds.select));
	// One listener serves all three buttons, so it must tell them apart by the clicked view.
	ColorDialogClickListener listener = new ColorDialogClickListener(activity, dialog);
	dialog.findViewById(ViewIds.colorDialogChooseButton).setOnClickListener(listener);
	dialog.findViewById(ViewIds.colorDialogOkButton).setOnClickListener(listener);
	dialog.findViewById(ViewIds.colorDialogCancelButton).setOnClickListener(listener);
	dialog.show();
    }

    /**
     * Fills the weather list with the loaded forecast.
     */
    static void showForecast(CalendarEventActivity activity)
    {
	ListView list = (ListView) activity.findViewById(ViewIds.weatherForecastList);
	ForecastAdapter adapter = (ForecastAdapter) list.getAdapter();
	// A first call creates the adapter; later calls swap the items and notify, so the list keeps
	// its scroll view and adapter. When both forecasts are null, nothing changes.
	if (adapter == null) {
	    if (activity.attendeeList != null) {
		list.setAdapter(new ForecastAdapter(activity, (ArrayList) activity.attendeeList.getItems()));
	    } else if (activity.fallbackAttendeeList != null) {
		list.setAdapter(new ForecastAdapter(activity, (ArrayList) activity.fallbackAttendeeList.getItems()));
	    }
	} else if (activity.attendeeList != null) {
	    adapter.setItems((ArrayList) activity.attendeeList.getItems());
	    adapter.notifyDataSetChanged();
	} else if (activity.fallbackAttendeeList != null) {
	    adapter.setItems((ArrayList) activity.fallbackAttendeeList.getItems());
	    adapter.notifyDataSetChanged();
	}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);
	// get SharedPreferences to restore data
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	// Preferences are read before findViews because findViews hides the weather button based on
	// showWeather.
	ownTimeDialog = prefs.getString("timeEditDialog", "own").equals("own");
	hintTimeEdit = prefs.getBoolean("hint_timeEdit", true);
	showWeather = prefs.getBoolean("default_showWeather", false);
	// Integer.valueOf on the stored string; "12" selects the 12-hour labels, every other number
	// gives 24-hour labels.
	timeFormat = Integer.valueOf(prefs.getString("default_timeFormat", "24"));
	oldDateDialog = prefs.getBoolean("oldDateEditDialog", false);
	requestWindowFeature(Window.FEATURE_NO_TITLE);

	// Tasks and events use different layouts, and findViews must run after this so the lookups hit
	// the inflated views.
	if (this instanceof CalendarTaskActivity) {
	    setContentView(CalendarResources.taskEditLayout);
	} else {
	    setContentView(CalendarResources.eventEditLayout);
	}

	// The store must be initialized before restoreFromBundle, because loadCalendars reads
	// calendars through it.
	attendeeLookup = new CalendarStore();
	attendeeLookup.initialize(this);

	findViews();

	if (!(this instanceof CalendarTaskActivity)) {
	    try {
		// A font size that does not parse as a float is ignored and the layout's own size stays.
		float f = Float.valueOf(prefs.getString("eventEdit_descriptionFontsize", "11"));
		this.descriptionField.setTextSize(f);
	    } catch (NumberFormatException e) {
	    }

	    // Location suggestions are attached only from API 14 on; older devices get a plain text
	    // field.
	    if (Build.VERSION.SDK_INT >= 14) {
		locationAdapter = new LocationSuggestionAdapter(this);
		locationField.setAdapter(locationAdapter);
	    }
	}

	// The launching intent's extras fill the form through the same path used for saved instance
	// state.
	restoreFromBundle(getIntent().getExtras());

	if (!(this instanceof CalendarTaskActivity)) {
	    // Runs after restoreFromBundle because it needs selectedCalendar, which loadCalendars
	    // sets.
	    setupEncryption(getIntent().getExtras());
	}

	// set gesture
	GestureDetector fgd;
	fgd = new GestureDetector(this, new FlingGestureListener(this));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
	try {
	    // After process recreation the store may be missing or have no context, so it is rebuilt
	    // before the restore needs it.
	    if (attendeeLookup == null || attendeeLookup.context == null) {
		attendeeLookup = new CalendarStore();
		attendeeLookup.initialize(this);
	    }
	    // Any exception during restore is swallowed, leaving the screen as onCreate built it.
	    restoreFromBundle(savedInstanceState);
	} catch (Exception e) {
	}
	super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
	super.onSaveInstanceState(outState);
	// No calendarId is saved when the spinner has no selection, so loadEventFromBundle then reads
	// the Bundle default of 0.
	if (calendarSpinner.getSelectedItem() != null) {
	    outState.putInt("calendarId",
		    ((CalendarAccount) calendarSpinner.getSelectedItem()).id);
	}
	outState.putString("title",
		titleField.getText().toString());
	outState.putString("description",
		descriptionField.getText().toString());

	String tzid = timeZoneSpinner.getSelectedItem().toString();

	int timeZoneOffset;

	// All-day dates are stored as UTC midnights. This changes the live startCalendar and
	// endCalendar, not only the saved values.
	if (allDayCheck.isChecked()) {
	    startCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
	    startCalendar.set(Calendar.AM_PM, Calendar.AM);
	    startCalendar.set(Calendar.HOUR, 0);
	    startCalendar.set(Calendar.HOUR_OF_DAY, 0);
	    startCalendar.set(Calendar.MINUTE, 0);
	    startCalendar.set(Calendar.SECOND, 0);
	    startCalendar.set(Calendar.MILLISECOND, 0);
	    endCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
	    endCalendar.set(Calendar.AM_PM, Calendar.AM);
	    endCalendar.set(Calendar.HOUR, 0);
	    endCalendar.set(Calendar.HOUR_OF_DAY, 0);
	    endCalendar.set(Calendar.MINUTE, 0);
	    endCalendar.set(Calendar.SECOND, 0);
	    endCalendar.set(Calendar.MILLISECOND, 0);
	    tzid = "UTC";
	    timeZoneOffset = 0;
	} else {
	    final TimeZone original = TimeZone.getTimeZone(tzid);

	    // Converts the device-zone instants back to the event zone, the reverse of
	    // loadEventFromBundle. Example: device UTC+1, event zone UTC-5, no DST: 1h - (-5h) = +6h
	    // is added to each time.
	    timeZoneOffset = TimeZone.getDefault().getRawOffset()
		    - original.getRawOffset();

	    // Each zone's DST savings are applied when that zone is in daylight time at the start
	    // instant.
	    if (TimeZone.getDefault().inDaylightTime(startCalendar.getTime())) {
		timeZoneOffset += TimeZone.getDefault().getDSTSavings();
	    }
	    if (original.inDaylightTime(startCalendar.getTime())) {
		timeZoneOffset -= original.getDSTSavings();
	    }
	}

	// An all-day end is shown one day before the stored end, so the day is added back here.
	Calendar savedEnd = (Calendar) endCalendar.clone();
	if (allDayCheck.isChecked()) {
	    savedEnd.add(Calendar.DATE, 1);
	}
	outState.putLong("dtstart",
		startCalendar.getTimeInMillis() + timeZoneOffset);
	outState.putLong("dtend",
		savedEnd.getTimeInMillis() + timeZoneOffset);
	outState.putLong("dtstartOriginal",
		startCalendar.getTimeInMillis() + timeZoneOffset);
	outState.putLong("dtendOriginal",
		savedEnd.getTimeInMillis() + timeZoneOffset);
	outState.putBoolean("allDay",
		allDayCheck.isChecked());
	outState.putString("timezone", tzid);
	// The location field exists only in the event layout, so tasks skip it.
	if (!(this instanceof CalendarTaskActivity)) {
	    outState.putString("eventLocation",
		    locationField.getText().toString());
	}
	outState.putString("ruleFrequence", ruleFrequence);
	outState.putInt("ruleInterval", ruleInterval);
	outState.putString("ruleByDay", ruleByDay);
	outState.putString("ruleByMonthDay", ruleByMonthDay);
	outState.putString("ruleByMonth", ruleByMonth);
	outState.putInt("ruleBySetPos", ruleBySetPos);
	outState.putInt("ruleCount", ruleCount);
	outState.putString("ruleUntil", ruleUntil);
	outState.putBoolean("ruleShowRepeats", ruleShowRepeats);
	outState.putBoolean("ruleActivated", ruleActivated);
	outState.putString("rrule", rrule);
	outState.putString("reminders", reminders);
	outState.putBoolean("remindersModified", remindersModified);
	outState.putInt("editMode", editMode);
	outState.putBoolean("eventCopy", copyEvent);
	outState.putBoolean("colorIndividual", colorIndividual);
	outState.putBoolean("colorAsBackground", colorAsBackground);
	outState.putBoolean("hideEventTitle", hideEventTitle);
	outState.putInt("colorEvent", colorEvent);
	outState.putString("category", category);
	// Sticker, attendance, guests, availability and privacy are event-only views and are not saved
	// for tasks.
	if (!(this instanceof CalendarTaskActivity)) {
	    outState.putString("stickerId", stickerId);
	    outState.putInt("stickerProvider", stickerProvider);
	    outState.putInt("selfAttendeeStatus", getSelfAttendeeStatus());
	    outState.putString("guests",
		    ((EditText) findViewById(ViewIds.guestsField)).getEditableText().toString());
	    outState.putInt("availability", getAvailability());
	    outState.putInt("privacy", getPrivacy());
	    outState.putInt("eventId", eventId);
	    outState.putString("calendarOwner", getIntent().getStringExtra("calendarOwner"));
	    outState.putString("organizer", getIntent().getStringExtra("organizer"));
	}
    }

    protected void restoreFromBundle(Bundle savedInstanceState)
    {
	if (savedInstanceState != null) {
	    // Order matters: loadEventFromBundle creates startCalendar and endCalendar, which
	    // applyAllDayState then adjusts, and it sets editMode, which the read-only check below
	    // uses.
	    loadEventFromBundle(savedInstanceState);
	    isTask = savedInstanceState.getBoolean("isTask", false);
	    applyAllDayState(savedInstanceState);
	    loadColorAndSticker(savedInstanceState);

	    canModify = savedInstanceState.getBoolean("canModify", true);

	    // Either a non-modifiable entry or editMode 3 locks the form. Only editMode 3 also
	    // disables the reminder and rule edit buttons, so a non-modifiable entry can still have
	    // its reminders and rule opened.
	    if (!canModify || editMode == 3) {
		titleField.setEnabled(false);
		startDateButton.setEnabled(false);
		endDateButton.setEnabled(false);
		startTimeButton.setEnabled(false);
		endTimeButton.setEnabled(false);
		allDayCheck.setEnabled(false);
		timeZoneSpinner.setEnabled(false);
		calendarSpinner.setEnabled(false);
		descriptionField.setEnabled(false);
		locationField.setEnabled(false);
		colorButton.setEnabled(false);
		repeatButton.setEnabled(false);
		if (!isTask) {
		    stickerButton.setEnabled(false);

		    findViewById(ViewIds.privacySpinner).setEnabled(false);
		    findViewById(ViewIds.availabilitySpinner).setEnabled(false);
		    findViewById(ViewIds.guestsField).setEnabled(false);
		    findViewById(ViewIds.attendeeList).setEnabled(false);
		}
		if (editMode == 3) {
		    remindersEditButton.setEnabled(false);
		    ruleEditButton.setEnabled(false);
		}
	    }

	    if (!isTask) {
		// setup tabs
		TabHost tabs = (TabHost) findViewById(android.R.id.tabhost);

		// setup() must run before tabs are added; the widget is emptied first so a second restore
		// does not duplicate tab indicators.
		tabs.setup();
		tabs.getTabWidget().removeAllViews();

		ScrollView tab1 = (ScrollView) findViewById(ViewIds.eventTab);
		ScrollView tab2 = (ScrollView) findViewById(ViewIds.attendeesTab);
		LinearLayout tab3 = (LinearLayout) findViewById(ViewIds.weatherTab);

		String[] statusName = getResources().getStringArray(CalendarResources.attendeeColumnTitles);
		String[] roleName = getResources().getStringArray(CalendarResources.attendeeRelationships);
		String[] rsvpName = getResources().getStringArray(CalendarResources.attendeeStatuses);

		// The first map is a header row built from the column titles, so the list always holds at
		// least one entry.
		ArrayList<HashMap<String, String>> attendeeEntries = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> selfAttendee = new HashMap<String, String>();

		// header row
		selfAttendee.put("First", statusName[0]);
		selfAttendee.put("Second", statusName[1]);
		selfAttendee.put("Third", statusName[2]);
		selfAttendee.put("Fourth", statusName[3]);
		attendeeEntries.add(selfAttendee);

		// create attendee list
		eventId = savedInstanceState.getInt("eventId");
		final int thisEventId = eventId;
		final String uEmail = savedInstanceState.getString("calendarOwner");
		String organizer = savedInstanceState.getString("organizer");

		// Attendees are read from the calendar store for the restored eventId; the tab label below
		// counts this full list, including the owner.
		ArrayList<Attendee2> attendees = CalendarStore.queryAttendees(this, eventId, null, true);

		boolean isEventOwner = false;
		if (attendees.size() > 0) {
		    findViewById(ViewIds.organizerHint).setVisibility(View.GONE);
		    findViewById(ViewIds.attendeeList).setVisibility(View.VISIBLE);
		    findViewById(ViewIds.selfAttendanceLabel).setVisibility(View.VISIBLE);
		    findViewById(ViewIds.selfAttendanceGroup).setVisibility(View.VISIBLE);
		    for (Attendee2 attendee : attendees) {
			// A null email becomes "" so the equals call cannot throw and a missing calendarOwner
			// never matches it.
			if (attendee.email == null) {
			    attendee.email = "";
			}
			// The owner's own row is not listed but marks the event as owned; rows with
			// relationship 2 are skipped as well.
			if (attendee.email.equals(uEmail)) {
			    isEventOwner = true;
			} else if (attendee.relationship != 2) {
			    HashMap<String, String> entry = new HashMap<String, String>();

			    entry.put("First", attendee.name);
			    entry.put("Second", attendee.email);
			    int role = Integer.valueOf(attendee.relationship);
			    // Role and status index the resource arrays, so values outside 0..4 fall back to 0
			    // instead of overflowing, for example status 7 shows the label at index 0.
			    if (role < 0 || role > 4) {
				role = 0;
			    }
			    entry.put("Third", roleName[role]);
			    int state2 = Integer.valueOf(attendee.status);
			    if (state2 < 0 || state2 > 4) {
				state2 = 0;
			    }
			    entry.put("Fourth", rsvpName[state2]);
			    attendeeEntries.add(entry);
			}
		    }
		    LinearLayout list = (LinearLayout) findViewById(ViewIds.attendeeList);
		    list.removeAllViews();
		    AttendeeListAdapter adapter = new AttendeeListAdapter(this,
			    attendeeEntries, true);

		    // Each row is followed by a one-pixel black separator; only rows after the header (i >
		    // 0) open an attendance entry on long click.
		    for (int i = 0; i < adapter.getCount(); i++) {
			View v = adapter.getView(i, null, null);

			list.addView(v);
			if (i > 0) {
			    // open attendance entry on long click
			    v.setOnLongClickListener(
				    new AttendeeLongClickListener(this, list,
					    attendeeEntries, thisEventId));
			}

			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 1);
			View vw = new View(this);
			vw.setBackgroundColor(Color.BLACK);
			vw.setLayoutParams(params);

			list.addView(vw);
		    }
		}
		// Size 1 means only the header is listed, either because there are no attendees or because
		// all were the owner or skipped. Then the organizer hint replaces the list, saying "not
		// organizer" when the owner email differs from the organizer.
		if (attendeeEntries.size() == 1) {
		    findViewById(ViewIds.organizerHint).setVisibility(View.VISIBLE);
		    if (uEmail == null || !uEmail.equals(organizer)) {
			TextView organizerWarning = (TextView) findViewById(ViewIds.organizerHint);

			organizerWarning.setText(StringIds.notOrganizer);
		    }
		    findViewById(ViewIds.attendeeList).setVisibility(View.GONE);
		    if (!isEventOwner) {
			// you do not own this event
			findViewById(ViewIds.selfAttendanceLabel).setVisibility(View.GONE);
			findViewById(ViewIds.selfAttendanceGroup).setVisibility(View.GONE);
		    }
		}

		// tab names
		String tab1n = getResources().getString(StringIds.tabEvent);
		// Builds a label like "Attendees (3 attendees)", choosing the singular resource only for
		// exactly one.
		String tab2n = getResources().getString(StringIds.tabAttendees) + " (" + attendees.size() + " " + (attendees.size() == 1 ? getResources().getString(StringIds.attendee) : getResources().getString(StringIds.attendees)) + ")";
		String tab3n = getResources().getString(StringIds.tabWeather);

		// add tab with label and content
		tabs.addTab(tabs.newTabSpec(tab1n)
			.setIndicator(tab1n)
			.setContent(new ScrollTabContentFactory(this, tab1)));
		tabs.addTab(tabs.newTabSpec(tab2n)
			.setIndicator(tab2n)
			.setContent(new AltScrollTabContentFactory(this, tab2)));
		tabs.addTab(tabs.newTabSpec(tab3n)
			.setIndicator(tab3n)
			.setContent(new LinearLayoutTabContentFactory(this, tab3)));
		// The weather tab stays hidden until fetchWeather has run and shows it.
		if (!weatherFetched) {
		    tabs.getTabWidget().getChildAt(2).setVisibility(View.GONE);
		}

		// set current tab as base tab
		tabs.setCurrentTab(2);
		tabs.setCurrentTab(1);
		tabs.setCurrentTab(0);

		TextView organizerView = (TextView) findViewById(ViewIds.organizerText);

		organizerView.setText(organizer);
	    }

	    // setup self-attendance of event owner
	    if (!isTask) {
		int state = savedInstanceState.getInt("selfAttendeeStatus");

		// Status 1, 2 and 4 check the accepted, declined and tentative buttons; any other value
		// leaves none checked, which getSelfAttendeeStatus reads back as 0.
		switch (state) {
		case 1:
		    ((RadioButton) findViewById(ViewIds.attendanceAccepted)).setChecked(true);
		    break;
		case 2:
		    ((RadioButton) findViewById(ViewIds.attendanceDeclined)).setChecked(true);
		    break;
		case 4:
		    ((RadioButton) findViewById(ViewIds.attendanceTentative)).setChecked(true);
		    break;
		default:
		    break;
		}
	    }
	    // set current privacy state
	    if (!isTask) {
		// Inverse of getPrivacy: stored 2 maps to position 1, 3 to position 2, and anything else
		// to position 0.
		switch (savedInstanceState.getInt("privacy")) {
		case 2:
		    ((Spinner) findViewById(ViewIds.privacySpinner)).setSelection(1);
		    break;
		case 3:
		    ((Spinner) findViewById(ViewIds.privacySpinner)).setSelection(2);
		    break;
		default:
		    ((Spinner) findViewById(ViewIds.privacySpinner)).setSelection(0);
		    break;
		}
	    }

	    // setup listeners
	    setupListeners();

	    // Time zones load before updateTimeLabels, which reads the spinner's selected zone.
	    loadTimeZones(timeZone);
	    // loadCalendars must follow the canModify and editMode checks, since its speed value
	    // depends on them, and must precede setAvailability, since it sets availabilityEnabled.
	    loadCalendars(calendarId);
	    if (!isTask) {
		setAvailability(savedInstanceState.getInt("availability"));
	    }
	    updateTimeLabels();
	    updateRepeatLabel();
	}
    }

    protected final void loadEventFromBundle(Bundle b)
    {
	// set mode of edit
	editMode = b.getInt("editMode");

	long startTimeMillis = b.getLong("dtstart");
	// Stays 0 for all-day entries and entries without a zone, which are shown in UTC instead.
	long timeZoneOffset = 0;

	startCalendar = Calendar.getInstance(Locale.getDefault());
	endCalendar = Calendar.getInstance(Locale.getDefault());

	timeZone = b.getString("timezone");
	zoneChanged = false;
	allDay = b.getBoolean("allDay", false);

	// set timezone offset for non-UTC events
	if (allDay || timeZone == null) {
	    startCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
	    endCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
	} else {
	    TimeZone baseTz = TimeZone.getDefault();
	    long baseOffset = baseTz.getRawOffset();

	    if (baseTz.inDaylightTime(new Date(startTimeMillis))) {
		baseOffset += baseTz.getDSTSavings();
	    }

	    TimeZone og = TimeZone.getTimeZone(timeZone);
	    long ogOffset = og.getRawOffset();

	    if (og.inDaylightTime(new Date(startTimeMillis))) {
		ogOffset += og.getDSTSavings();
	    }

	    // Shifts the stored instant so the device-zone calendar shows the event zone's wall clock.
	    // Example: device UTC+1, event UTC-5, start 15:00 UTC: offset is -5h - 1h = -6h, so the
	    // start becomes 09:00 UTC, which reads 10:00 in UTC+1, the event's local 10:00.
	    timeZoneOffset = ogOffset - baseOffset;
	}

	// set the start and end times of the event
	switch (editMode) {
	// Mode 0 keeps the given times but locks the recurrence button and calendar spinner.
	case 0:
	    startCalendar.setTimeInMillis(startTimeMillis + timeZoneOffset);
	    endCalendar.setTimeInMillis(timeZoneOffset + b.getLong("dtend"));
	    // disable editing of recurrence rule and calendar
	    repeatButton.setEnabled(false);
	    calendarSpinner.setEnabled(false);
	    break;
	// Mode 1 edits from the original start. A missing original end (0) is rebuilt as original
	// start plus the parsed duration; for example, start 10:00 and a one-hour duration give 11:00.
	case 1:
	    startCalendar.setTimeInMillis(b.getLong("dtstartOriginal") + timeZoneOffset);
	    String du = b.getString("duration");
	    long enLong = b.getLong("dtendOriginal");
	    if (enLong == 0) {
		enLong = b.getLong("dtstartOriginal") + CalendarEvent.parseDuration(du);
	    }
	    endCalendar.setTimeInMillis(timeZoneOffset + enLong);
	    break;
	case 2:
	    startCalendar.setTimeInMillis(startTimeMillis + timeZoneOffset);
	    endCalendar.setTimeInMillis(timeZoneOffset + b.getLong("dtend"));
	    break;
	default:
	    startCalendar.setTimeInMillis(startTimeMillis + timeZoneOffset);
	    endCalendar.setTimeInMillis(timeZoneOffset + b.getLong("dtend"));
	    break;
	}

	calendarId = b.getInt("calendarId");

	// set rule
	rrule = b.getString("rrule");
	ruleFrequence = b.getString("ruleFrequence");
	// The interval defaults to 1 when absent, while count and set position default to 0.
	ruleInterval = b.getInt("ruleInterval", 1);
	ruleByDay = b.getString("ruleByDay");
	ruleByMonthDay = b.getString("ruleByMonthDay");
	ruleByMonth = b.getString("ruleByMonth");
	ruleBySetPos = b.getInt("ruleBySetPos");
	ruleCount = b.getInt("ruleCount");
	ruleUntil = b.getString("ruleUntil");
	ruleActivated = b.getBoolean("ruleActivated");
	ruleShowRepeats = b.getBoolean("ruleShowRepeats");

	// set basic event information
	titleField.setText(b.getString("title"));
	descriptionField.setText(b.getString("description"));

	// reminders
	reminders = b.getString("reminders");
	remindersModified = b.getBoolean("remindersModified", false);

	// The reminder string must be set first, since the label is derived from it.
	updateRemindersLabel();
    }

    protected final void applyAllDayState(Bundle b)
    {
	allDayCheck.setChecked(allDay);
	if (locationField != null) {
	    locationField.setText(b.getString("eventLocation"));
	}
	// The end shown for an all-day entry is one day before the stored end, so a one-day event
	// stored as 10 March to 11 March shows 10 March for both. An end equal to the start would step
	// back a day, so it is clamped to the start.
	if (allDay) {
	    endCalendar.add(Calendar.DATE, -1);
	    if (endCalendar.before(startCalendar)) {
		endCalendar.setTime(startCalendar.getTime());
	    }
	    // hide start and end times
	    startTimeButton.setVisibility(View.INVISIBLE);
	    endTimeButton.setVisibility(View.INVISIBLE);
	    // hide timezone
	    timeZoneSpinner.setVisibility(View.INVISIBLE);
	    if (startZoneLabel != null) {
		startZoneLabel.setVisibility(View.INVISIBLE);
	    }
	    if (endZoneLabel != null) {
		endZoneLabel.setVisibility(View.INVISIBLE);
	    }
	}
    }

    protected final void loadColorAndSticker(Bundle b)
    {
	// color
	colorIndividual = b.getBoolean("colorIndividual");
	colorAsBackground = b.getBoolean("colorAsBackground");
	hideEventTitle = b.getBoolean("hideEventTitle");
	colorEvent = b.getInt("colorEvent");
	// The preview only takes colorEvent when an individual color is set; otherwise it keeps its
	// layout color.
	if (colorIndividual) {
	    colorPreview.setBackgroundColor(colorEvent);
	    colorButton.setText(getResources().
		    getString(StringIds.colorIndividual));
	} else {
	    colorButton.setText(getResources().
		    getString(StringIds.colorCalendar));
	}

	category = b.getString("category");
	updateCategoryLabel();

	// sticker/thumb
	stickerProvider = b.getInt("stickerProvider", 0);

	stickerButton = (ImageButton) findViewById(ViewIds.stickerButton);
	if (!(this instanceof CalendarTaskActivity)) {
	    String sticker = b.getString("stickerId");
	    stickerId = sticker;
	    IconEntry icon = null;

	    // Provider 0 parses the sticker id as a number unless it is "-1"; provider 1 looks it up
	    // by integer in eventCache and provider 2 by string in calendarIdMap. A missing cache or
	    // key leaves icon null, which is still passed to showIcon.
	    switch (stickerProvider) {
	    case 0:
		if (!"-1".equals(sticker)) {
		    icon = new IconEntry(Integer.valueOf(sticker), 0, null, null, null, null);
		}
		break;
	    case 1:
		if (CalendarStore.eventCache != null) {
		    icon = (IconEntry) CalendarStore.eventCache.get(Integer.valueOf(sticker));
		}
		break;
	    case 2:
		if (CalendarStore.calendarIdMap != null) {
		    icon = (IconEntry) CalendarStore.calendarIdMap.get(sticker);
		}
		break;
	    default:
		break;
	    }

	    // The same sticker listener is shared by the icon display and the picker opened from the
	    // button.
	    CalendarEventPickerListener sl = new CalendarEventPickerListener(this);

	    IconEntry.showIcon(this, stickerProvider, icon, stickerButton, sl);
	    stickerButton.setOnClickListener(new PickerOpenClickListener(this, sl));
	}
    }

    protected void findViews()
    {
	titleField = (EditText) findViewById(ViewIds.titleField);
	startTimeButton = (Button) findViewById(ViewIds.startTimeButton);
	startDateButton = (Button) findViewById(ViewIds.startDateButton);
	endTimeButton = (Button) findViewById(ViewIds.endTimeButton);
	endDateButton = (Button) findViewById(ViewIds.endDateButton);
	startZoneLabel = (TextView) findViewById(ViewIds.startZoneLabel);
	endZoneLabel = (TextView) findViewById(ViewIds.endZoneLabel);
	allDayCheck = (CheckBox) findViewById(ViewIds.allDayCheck);
	timeZoneSpinner = (Spinner) findViewById(ViewIds.timeZoneSpinner);
	calendarSpinner = (Spinner) findViewById(ViewIds.calendarSpinner);
	categoryButton = (Button) findViewById(ViewIds.categoryButton);
	descriptionField = (EditText) findViewById(ViewIds.descriptionField);
	locationField = (AutoCompleteTextView) findViewById(ViewIds.locationField);
	contactsButton = (ImageButton) findViewById(ViewIds.contactsButton);
	clearLocationButton = (ImageButton) findViewById(ViewIds.clearLocationButton);
	weatherButton = (ImageButton) findViewById(ViewIds.weatherButton);
	repeatButton = (Button) findViewById(ViewIds.repeatButton);
	colorButton = (Button) findViewById(ViewIds.colorButton);
	reminderCountButton = (Button) findViewById(ViewIds.reminderCountButton);
	colorPreview = findViewById(ViewIds.colorPreview);
	ruleEditButton = (Button) findViewById(ViewIds.ruleEditButton);
	colorEditButton = (Button) findViewById(ViewIds.colorEditButton);
	remindersEditButton = (Button) findViewById(ViewIds.remindersEditButton);
	// Relies on showWeather having been read from preferences earlier in onCreate.
	if (!showWeather) {
	    weatherButton.setVisibility(View.GONE);
	}
    }

    @Override
    public void onBackPressed()
    {
	Intent data = new Intent();
	// The copy flag is returned even on cancel, so a copy made from the menu is reported back when
	// leaving with Back.
	data.putExtra("eventCopy", copyEvent);
	setResult(RESULT_CANCELED, data);
	super.onBackPressed();
    }

    protected void setupListeners()
    {
	// bind the three edit buttons
	setupRuleButtons();

	// One listener instance handles every button and the all-day checkbox, so it must dispatch by
	// the clicked view.
	CalendarEventActionClickListener bl = new CalendarEventActionClickListener(this);

	startDateButton.setOnClickListener(bl);
	endDateButton.setOnClickListener(bl);

	startTimeButton.setOnClickListener(bl);
	endTimeButton.setOnClickListener(bl);

	allDayCheck.setOnClickListener(bl);
	repeatButton.setOnClickListener(bl);

	colorButton.setOnClickListener(bl);
	reminderCountButton.setOnClickListener(bl);

	categoryButton.setOnClickListener(bl);

	contactsButton.setOnClickListener(bl);
	clearLocationButton.setOnClickListener(bl);

	weatherButton.setOnClickListener(bl);

	timeZoneSpinner.setOnItemSelectedListener(new SpinnerSelectionListener(this));

	Button cancelButton = (Button) findViewById(ViewIds.cancelButton);

	cancelButton.setOnClickListener(new EventViewClickListener(this));
    }

    /**
     * Attaches the click listeners of the three edit buttons.
     */
    protected final void setupRuleButtons()
    {
	ruleEditButton.setOnClickListener(
		new EventSaveClickListener(this));
	colorEditButton.setOnClickListener(
		new EventCancelClickListener(this));

	remindersEditButton.setOnClickListener(
		new EventEditClickListener(this));
    }

    /**
     * Open rule view.
     */
    protected final void openRuleEditor()
    {
	Intent iIntent = new Intent(this, RuleEditActivity.class);
	iIntent.putExtra("eventEndDate", endCalendar.getTimeInMillis());
	iIntent.putExtra("ruleFrequence", ruleFrequence);
	iIntent.putExtra("ruleInterval", ruleInterval);
	iIntent.putExtra("ruleByDay", ruleByDay);
	iIntent.putExtra("ruleByMonthDay", ruleByMonthDay);
	iIntent.putExtra("ruleByMonth", ruleByMonth);
	iIntent.putExtra("ruleCount", ruleCount);
	iIntent.putExtra("ruleUntil", ruleUntil);
	iIntent.putExtra("ruleShowRepeats", ruleShowRepeats);
	iIntent.putExtra("ruleActivated", ruleActivated);
	iIntent.putExtra("ruleBySetPos", ruleBySetPos);
	// for default values
	// Calendar.SUNDAY = 1, ... , Calendar.SATURDAY = 7
	iIntent.putExtra("weekday", startCalendar.get(Calendar.DAY_OF_WEEK) - 1);
	iIntent.putExtra("day", startCalendar.get(Calendar.DATE));
	// Request code 0; onActivityResult reads the rule values back under the same keys.
	startActivityForResult(iIntent, 0);
    }

    /**
     * Open ColorView.
     */
    protected final void openColorEditor()
    {
	Intent iIntent = new Intent(this, ColorEditActivity.class);
	iIntent.putExtra("calendarId", calendarId);
	iIntent.putExtra("colorEvent", colorEvent);
	iIntent.putExtra("colorIndividual", colorIndividual);
	iIntent.putExtra("colorAsBackground", colorAsBackground);
	iIntent.putExtra("hideEventTitle", hideEventTitle);
	// Request code 1; the color fields return through onActivityResult.
	startActivityForResult(iIntent, 1);
    }

    /**
     * Open RemindersEditView.
     */
    protected final void openRemindersEditor()
    {
	Intent iIntent = new Intent(this, RemindersEditActivity.class);

	iIntent.putExtra("reminders", reminders);
	// Request code 2; a changed, non-null reminder string sets remindersModified on return.
	startActivityForResult(iIntent, 2);
    }

    public final void showPopupMenu(View view)
    {
	PopupMenu pm = new PopupMenu(this, view);

	if (!isTask) {
	    // copy item
	    pm.getMenu().add(0, ViewIds.menuCopy, 0, StringIds.menuCopy).setAlphabeticShortcut('c');
	    // event already exists
	    if (eventId >= 0) {
		// copy as new event
		pm.getMenu().add(0, ViewIds.menuCopyAsNew, 1, StringIds.menuCopyAsNew).setAlphabeticShortcut('n');
	    }
	    // convert entry to task
	    MenuItem itemType = pm.getMenu().add(0, ViewIds.menuConvertToTask, 2, StringIds.menuConvertToTask);

	    itemType.setIcon(android.R.drawable.ic_menu_agenda);
	    itemType.setAlphabeticShortcut('t');
	} else {
	    // convert entry to event
	    MenuItem itemType = pm.getMenu().add(0, ViewIds.menuConvertToEvent, 2, StringIds.menuConvertToEvent);

	    itemType.setIcon(android.R.drawable.ic_menu_agenda);
	    itemType.setAlphabeticShortcut('e');
	}

	pm.setOnMenuItemClickListener(this);

	pm.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
	boolean result = true;
	final int id = item.getItemId();

	if (id == ViewIds.menuConvertToTask) {
	    // convert entry to task
	    allDayCheck.setChecked(true);
	    Intent i = buildResultIntent();

	    i.putExtra("isTask", true);
	    i.putExtra("taskState", 0);

	    i.putExtra("allDay", true);
	    // These puts run after buildResultIntent, so they replace the sticker, availability and
	    // privacy values it added.
	    i.putExtra("stickerId", -1);
	    i.putExtra("stickerProvider", stickerProvider);
	    i.putExtra("availability", 1);
	    i.putExtra("privacy", 0);
	    i.putExtra("category", category);

	    setResult(RESULT_OK, i);
	    finish();
	} else if (id == ViewIds.menuConvertToEvent) {
	    // convert entry to event
	    Intent i = buildResultIntent();

	    i.putExtra("isTask", false);

	    setResult(RESULT_OK, i);
	    finish();
	} else if (id == ViewIds.menuCopy) {
	    // copy event
	    copyEvent = true;
	    Toast t = Toast.makeText(this, StringIds.eventCopied,
		    Toast.LENGTH_LONG);

	    t.show();
	} else if (id == ViewIds.menuCopyAsNew) {
	    Intent newEventIntent = buildResultIntent();

	    newEventIntent.putExtra("eventCopy", true);
	    setResult(RESULT_OK, newEventIntent);
	    finish();
	} else {
	    result = false;
	}
	return result;
    }

    protected final void setTimeZone(String zone)
    {
	// Calendar.setTimeZone keeps the instant and changes only the wall-clock fields, so both
	// calendars now read their times in the new zone.
	startCalendar.setTimeZone(TimeZone.getTimeZone(zone));
	endCalendar.setTimeZone(TimeZone.getTimeZone(zone));
	timeZone = zone;
    }

    protected Intent buildResultIntent()
    {
	int timeZoneOffset = 0;
	Intent data = new Intent();
	String tzid = timeZoneSpinner.getSelectedItem().toString();

	if (allDayCheck.isChecked()) {
	    startCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
	    startCalendar.set(Calendar.AM_PM, Calendar.AM);
	    startCalendar.set(Calendar.HOUR, 0);
	    startCalendar.set(Calendar.HOUR_OF_DAY, 0);
	    startCalendar.set(Calendar.MINUTE, 0);
	    startCalendar.set(Calendar.SECOND, 0);
	    startCalendar.set(Calendar.MILLISECOND, 0);
	    endCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
	    endCalendar.set(Calendar.AM_PM, Calendar.AM);
	    endCalendar.set(Calendar.HOUR, 0);
	    endCalendar.set(Calendar.HOUR_OF_DAY, 0);
	    endCalendar.set(Calendar.MINUTE, 0);
	    endCalendar.set(Calendar.SECOND, 0);
	    endCalendar.set(Calendar.MILLISECOND, 0);
	    tzid = "UTC";
	} else {
	    final TimeZone original = TimeZone.getTimeZone(tzid);

	    // Converts the start calendar's wall time into the selected zone. Example: calendar in
	    // UTC+1, spinner zone UTC-5: -(-5h) + 1h = +6h is added to both times. When both zones are
	    // the same, the offset is 0.
	    timeZoneOffset = -original.getOffset(startCalendar.getTimeInMillis())
		    + startCalendar.getTimeZone().getOffset(startCalendar.getTimeInMillis());
	}

	data.putExtra("dtstart",
		startCalendar.getTimeInMillis() + timeZoneOffset);
	data.putExtra("dtend",
		endCalendar.getTimeInMillis() + timeZoneOffset);
	data.putExtra("allDay", allDayCheck.isChecked());
	data.putExtra("timezone", tzid);
	data.putExtra("eventLocation", locationField.getText().toString());

	// Event fields first, then appearance fields, share their keys with onSaveInstanceState so the
	// caller reads the same names.
	putEventExtras(data);
	putAppearanceExtras(data);

	data.putExtra("selfAttendeeStatus", getSelfAttendeeStatus());
	// guest list
	final String guests = ((EditText) findViewById(ViewIds.guestsField)).getEditableText().toString();

	data.putExtra("guests", guests);
	data.putExtra("availability", getAvailability());
	data.putExtra("privacy", getPrivacy());
	// The checked state is sent under both "encryption" (from putEventExtras) and "encrypted".
	final boolean encrypted = ((CheckBox) findViewById(ViewIds.encryptCheck)).isChecked();

	data.putExtra("encrypted", encrypted);

	return data;
    }

    protected final void putEventExtras(Intent intent)
    {
	final CalendarAccount cal = (CalendarAccount) calendarSpinner.getSelectedItem();

	// -1 marks that no calendar was selected in the spinner.
	intent.putExtra("calendarId", cal == null ? -1 : cal.id);
	// basic
	intent.putExtra("title", titleField.getText().toString());
	intent.putExtra("description", descriptionField.getText().toString());
	// rule
	intent.putExtra("ruleFrequence", ruleFrequence);
	intent.putExtra("ruleInterval", ruleInterval);
	intent.putExtra("ruleByDay", ruleByDay);
	intent.putExtra("ruleByMonthDay", ruleByMonthDay);
	intent.putExtra("ruleByMonth", ruleByMonth);
	intent.putExtra("ruleBySetPos", ruleBySetPos);
	intent.putExtra("ruleCount", ruleCount);
	intent.putExtra("ruleUntil", ruleUntil);
	intent.putExtra("ruleShowRepeats", ruleShowRepeats);
	intent.putExtra("ruleActivated", ruleActivated);
	intent.putExtra("rrule", rrule);
	// reminders
	intent.putExtra("reminders", reminders);
	intent.putExtra("remindersModified", remindersModified);
	// set mode of edit
	intent.putExtra("editMode", editMode);
	// copy event
	intent.putExtra("eventCopy", copyEvent);

	// The encryption checkbox is read only for events in this method.
	if (!(this instanceof CalendarTaskActivity)) {
	    intent.putExtra("encryption",
		    ((CheckBox) findViewById(ViewIds.encryptCheck)).isChecked());
	}
    }

    protected final void putAppearanceExtras(Intent intent)
    {
	// appearance
	intent.putExtra("colorIndividual", colorIndividual);
	intent.putExtra("colorAsBackground", colorAsBackground);
	intent.putExtra("hideEventTitle", hideEventTitle);
	intent.putExtra("colorEvent", colorEvent);
	// category
	intent.putExtra("category", category);
	// sticker/thumb
	if (!(this instanceof CalendarTaskActivity)) {
	    intent.putExtra("stickerId", stickerId);
	    intent.putExtra("stickerProvider", stickerProvider);
	}
    }

    protected final void updateTimeLabels()
    {
	SimpleDateFormat timeFormatter;

	if (timeFormat == 12) {
	    timeFormatter = new SimpleDateFormat("h:mm a");
	} else {
	    timeFormatter = new SimpleDateFormat("HH:mm");
	}
	DateFormat dateFormatter = DateFormat.getDateInstance();

	// all-day dates are kept in UTC
	if (allDay) {
	    dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	String sd = startHidden ? "-" : dateFormatter.format(startCalendar.getTime());
	String ed = endHidden ? "-" : dateFormatter.format(endCalendar.getTime());
	String st = startHidden ? "-" : timeFormatter.format(startCalendar.getTime());
	String et = endHidden ? "-" : timeFormatter.format(endCalendar.getTime());

	// set offset
	final TimeZone timezone = startCalendar.getTimeZone();
	long baseOffset = timezone.getRawOffset();

	if (timezone.inDaylightTime(startCalendar.getTime())) {
	    baseOffset += timezone.getDSTSavings();
	}

	TimeZone tz = TimeZone.getTimeZone(timeZoneSpinner.getSelectedItem().toString());
	long offset = tz.getRawOffset();

	if (tz.inDaylightTime(startCalendar.getTime())) {
	    offset += tz.getDSTSavings();
	}
	// offset is the selected zone minus the calendar's zone at the start instant. Example:
	// calendar UTC+1, spinner UTC-5: -5h - 1h = -6h, so the zone labels show each time plus six
	// hours next to the calendar's zone id.
	offset -= baseOffset;

	if (!(this instanceof CalendarTaskActivity)) {
	    // Matching zones hide both labels; different zones fill them, but make them visible only
	    // when the entry is not all-day.
	    if (tz.equals(timezone)) {
		startZoneLabel.setVisibility(View.INVISIBLE);
		endZoneLabel.setVisibility(View.INVISIBLE);
	    } else {
		if (!allDayCheck.isChecked()) {
		    startZoneLabel.setVisibility(View.VISIBLE);
		    endZoneLabel.setVisibility(View.VISIBLE);
		}
		final Date startDate = new Date(startCalendar.getTimeInMillis() - offset);
		final Date endDate = new Date(endCalendar.getTimeInMillis() - offset);

		startZoneLabel.setText(DateFormat.
			getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(startDate)
			+ " "
			+ startCalendar.getTimeZone().getID());
		endZoneLabel.setText(DateFormat.
			getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(endDate)
			+ " "
			+ endCalendar.getTimeZone().getID());
	    }
	}

	startTimeButton.setText(st);
	endTimeButton.setText(et);
	startDateButton.setText(sd);
	endDateButton.setText(ed);
    }

    protected final void updateRepeatLabel()
    {
	if (ruleActivated) {
	    // set rule as text to repeatButton
	    String ruleText = "";
	    final String[] ruleNames = getResources().getStringArray(CalendarResources.repeatFrequencies);

	    // Each known frequency picks its label from the resource array; an unknown value leaves
	    // the text empty. ruleFrequence must not be null while ruleActivated is true.
	    if (ruleFrequence.equals("DAILY")) {
		ruleText = ruleNames[0];
	    }
	    if (ruleFrequence.equals("WEEKLY")) {
		ruleText = ruleNames[1];
	    }
	    if (ruleFrequence.equals("MONTHLY")) {
		ruleText = ruleNames[2];
	    }
	    if (ruleFrequence.equals("YEARLY")) {
		ruleText = ruleNames[3];
	    }
	    repeatButton.setText(ruleText);
	} else {
	    repeatButton.setText(StringIds.noRepeat);
	}
    }

    private void updateCategoryLabel()
    {
	// Null and empty both show the no-category label.
	if (category != null && category.length() > 0) {
	    categoryButton.setText(category);
	} else {
	    categoryButton.setText(getResources().
		    getString(StringIds.noCategory));
	}
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
	// Managed dialogs are created once per id and reused, so each time one is shown it is
	// refreshed from the current calendars: 0 start date, 1 start time, 2 end date, 3 end time.
	switch (id) {
	case 0:
	    ((DatePickerDialog) dialog).updateDate(
		    startCalendar.get(Calendar.YEAR),
		    startCalendar.get(Calendar.MONTH),
		    startCalendar.get(Calendar.DAY_OF_MONTH));
	    break;
	case 1:
	    // The time dialog is either the platform picker or TimePickerDialog2, depending on which
	    // onCreateDialog built.
	    if (dialog instanceof TimePickerDialog) {
		((TimePickerDialog) dialog).updateTime(
			startCalendar.get(Calendar.HOUR_OF_DAY),
			startCalendar.get(Calendar.MINUTE));
	    } else {
		((de.meldaza.personalcalendar.utils.TimePickerDialog2) dialog).setTime(startCalendar);
	    }
	    break;
	case 2:
	    ((DatePickerDialog) dialog).updateDate(
		    endCalendar.get(Calendar.YEAR),
		    endCalendar.get(Calendar.MONTH),
		    endCalendar.get(Calendar.DAY_OF_MONTH));
	    break;
	case 3:
	    if (dialog instanceof TimePickerDialog) {
		((TimePickerDialog) dialog).updateTime(
			endCalendar.get(Calendar.HOUR_OF_DAY),
			endCalendar.get(Calendar.MINUTE));
	    } else {
		((de.meldaza.personalcalendar.utils.TimePickerDialog2) dialog).setTime(endCalendar);
	    }
	    break;
	default:
	    break;
	}
    }

    @Override
    @SuppressLint("NewApi")
    protected Dialog onCreateDialog(int id)
    {
	Dialog dateDialog = null;

	switch (id) {
	// create date picker dialog for start date
	case 0:
	    dateDialog = new DatePickerDialog(this,
		    AlertDialog.THEME_DEVICE_DEFAULT_LIGHT, startDateListener,
		    startCalendar.get(Calendar.YEAR),
		    startCalendar.get(Calendar.MONTH),
		    startCalendar.get(Calendar.DAY_OF_MONTH));
	    // From API 11, unless the oldDateEditDialog preference is set, the picker shows the
	    // calendar view without spinners.
	    if (android.os.Build.VERSION.SDK_INT >= 11 &&
		    !oldDateDialog) {
		DatePickerDialog tmp = (DatePickerDialog) dateDialog;
		tmp.getDatePicker().setCalendarViewShown(true);
		tmp.getDatePicker().setSpinnersShown(false);
	    }
	    break;
	case 1:
	    if (!ownTimeDialog) {
		dateDialog = new TimePickerDialog(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT,
			startTimeListener,
			startCalendar.get(Calendar.HOUR_OF_DAY),
			startCalendar.get(Calendar.MINUTE),
			android.text.format.DateFormat.is24HourFormat(this));
	    } else {
		dateDialog = new de.meldaza.personalcalendar.utils.TimePickerDialog2(
			this, startTimeDialogListener,
			startCalendar.get(Calendar.HOUR_OF_DAY),
			startCalendar.get(Calendar.MINUTE),
			android.text.format.DateFormat.is24HourFormat(this));
	    }
	    break;
	// create date picker dialog for end date
	case 2:
	    dateDialog = new DatePickerDialog(this,
		    AlertDialog.THEME_DEVICE_DEFAULT_LIGHT, endDateListener,
		    endCalendar.get(Calendar.YEAR),
		    endCalendar.get(Calendar.MONTH),
		    endCalendar.get(Calendar.DAY_OF_MONTH));
	    if (android.os.Build.VERSION.SDK_INT >= 11 &&
		    !oldDateDialog) {
		DatePickerDialog tmp = (DatePickerDialog) dateDialog;
		tmp.getDatePicker().setCalendarViewShown(true);
		tmp.getDatePicker().setSpinnersShown(false);
	    }
	    break;
	case 3:
	    if (!ownTimeDialog) {
		dateDialog = new TimePickerDialog(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT,
			endTimeListener,
			endCalendar.get(Calendar.HOUR_OF_DAY),
			endCalendar.get(Calendar.MINUTE),
			android.text.format.DateFormat.is24HourFormat(this));
	    } else {
		dateDialog = new de.meldaza.personalcalendar.utils.TimePickerDialog2(
			this, endTimeDialogListener,
			endCalendar.get(Calendar.HOUR_OF_DAY),
			endCalendar.get(Calendar.MINUTE),
			android.text.format.DateFormat.is24HourFormat(this));
	    }
	    break;
	}

	// Ids other than 0 to 3 return null.
	return dateDialog;
    }

    protected final void loadTimeZones(String selectedZone)
    {
	final ArrayAdapter timeZoneAdapter = CalendarStore.createTimeZoneAdapter(this);

	timeZoneSpinner.setAdapter(timeZoneAdapter);

	int pos = timeZoneAdapter.getPosition(selectedZone);

	// An unknown or null zone falls back to the device's default zone id.
	if (pos < 0) {
	    pos = timeZoneAdapter.getPosition(TimeZone.getDefault().getID());
	}

	timeZoneSpinner.setSelection(pos);
    }

    protected void loadCalendars(int calendarId)
    {
	// Read-only entries pass 0 to loadCalendars and editable ones 400.
	int speed = (!canModify || editMode == 3) ? 0 : 400;
	final CalendarListAdapter adapter = new CalendarListAdapter(this,
		CalendarResources.calendarSpinnerItem,
		true,
		findViewById(ViewIds.calendarColorBar));

	attendeeLookup.loadCalendars(adapter, speed);

	calendarSpinner.setAdapter(adapter);

	selectedCalendar = attendeeLookup.getCalendar(calendarId);
	// A missing calendar only shows a message; selectedCalendar stays null, so setupEncryption
	// then does nothing.
	if (selectedCalendar == null) {
	    PersonalCalendarMain.showMessageDialog(this, null,
		    getResources().getString(StringIds.calendarNotFound), null);
	} else {
	    // warn if calendar is readonly
	    if (selectedCalendar.isReadOnly(this)) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(StringIds.calendarReadOnly)
			.setTitle(StringIds.warning)
			.setPositiveButton(android.R.string.ok, new DismissDialogListener2(this));
		AlertDialog alert = builder.create();

		alert.show();
	    }

	    //
	    int pos = adapter.findItemIndex(selectedCalendar);
	    calendarSpinner.setSelection(pos);

	    //
	    if (selectedCalendar.supportsAvailability(this)) {
		availabilityEnabled = true;
	    }
	}

	// The selection listener is attached after the initial setSelection.
	calendarSpinner.setOnItemSelectedListener(new SpinnerItemSelectedListener(this));
    }

    /**
     * Update remindersLabel.
     */
    private void updateRemindersLabel()
    {
	if (reminders != null && reminders.length() > 0) {
	    // The string must start with the count followed by ';'. For example, "2;..." yields "2
	    // reminders" and "1;..." the singular label.
	    final int k = reminders.indexOf(';');
	    final int number = Integer.valueOf(reminders.substring(0, k));

	    if (number == 1) {
		reminderCountButton.setText(number + " " + getResources().
			getString(StringIds.reminder));
	    } else {
		reminderCountButton.setText(number + " " + getResources().
			getString(StringIds.reminders));
	    }
	} else {
	    reminderCountButton.setText(StringIds.noReminders);
	}
    }

    protected final void setupEncryption(Bundle savedInstanceState)
    {
	if (selectedCalendar != null) {
	    // check if the calendar account has an encryption password stored
	    final String passwd = selectedCalendar.getPassphrase();

	    // Encryption is offered only when the calendar account has a non-empty stored password.
	    if (passwd != null && passwd.length() > 0) {
		encryptionAvailable = true;
	    } else {
		encryptionAvailable = false;
	    }
	    if (encryptionAvailable) {
		findViewById(ViewIds.encryptLabel).setEnabled(true);
		findViewById(ViewIds.encryptCheck).setEnabled(true);
		// A null bundle keeps the current encrypted field value.
		if (savedInstanceState != null) {
		    encrypted = savedInstanceState.getBoolean("encrypted");
		}
		((CheckBox) findViewById(ViewIds.encryptCheck)).setChecked(encrypted);
		if (encrypted) {
		    findViewById(ViewIds.encryptedHint).setVisibility(View.VISIBLE);
		}
	    } else {
		findViewById(ViewIds.encryptLabel).setEnabled(false);
		((CheckBox) findViewById(ViewIds.encryptCheck)).setChecked(false);
		findViewById(ViewIds.encryptCheck).setEnabled(false);
	    }
	    // Both branches end with the label and checkbox hidden, while their checked and enabled
	    // state is still set.
	    findViewById(ViewIds.encryptLabel).setVisibility(View.GONE);
	    findViewById(ViewIds.encryptCheck).setVisibility(View.GONE);
	}
    }

    private int getSelfAttendeeStatus()
    {
	int state = 0;

	// Declined wins over tentative and tentative over accepted; with nothing checked the result is
	// 0.
	if (((RadioButton) findViewById(ViewIds.attendanceDeclined)).isChecked()) {
	    state = 2;
	} else if (((RadioButton) findViewById(ViewIds.attendanceTentative)).isChecked()) {
	    state = 4;
	} else if (((RadioButton) findViewById(ViewIds.attendanceAccepted)).isChecked()) {
	    state = 1;
	}

	return state;
    }

    private int getAvailability()
    {
	final Spinner spinner = (Spinner) findViewById(ViewIds.availabilitySpinner);

	// With extended availability the spinner position is the value; otherwise only position 1 maps
	// to 1 and every other position to 0.
	if (availabilityEnabled) {
	    return spinner.getSelectedItemPosition();
	} else {
	    return spinner.getSelectedItemPosition() == 1 ? 1 : 0;
	}
    }

    private void setAvailability(int availability)
    {
	final Spinner spinner = (Spinner) findViewById(ViewIds.availabilitySpinner);

	// The spinner's option list is rebuilt on every call to match availabilityEnabled. In the
	// busy/free list any value other than 1 selects position 0.
	if (availabilityEnabled) {
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(
		    this,
		    android.R.layout.simple_spinner_item,
		    getResources().getStringArray(CalendarResources.availabilityOptions));

	    adapter.setDropDownViewResource(
		    android.R.layout.simple_spinner_dropdown_item);
	    spinner.setAdapter(adapter);
	    spinner.setSelection(availability);
	} else {
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(
		    this,
		    android.R.layout.simple_spinner_item,
		    getResources().getStringArray(CalendarResources.availabilityBusyFree));

	    adapter.setDropDownViewResource(
		    android.R.layout.simple_spinner_dropdown_item);
	    spinner.setAdapter(adapter);
	    switch (availability) {
	    case 0:
		spinner.setSelection(0);
		break;
	    case 1:
		spinner.setSelection(1);
		break;
	    default:
		spinner.setSelection(0);
		break;
	    }
	}
    }

    /**
     * Get selected privacy status: position 0 -> 0, 1 -> 2, otherwise 3.
     */
    private int getPrivacy()
    {
	final Spinner spinner = (Spinner) findViewById(ViewIds.privacySpinner);
	int result;

	// Inverse of the privacy switch in restoreFromBundle.
	switch (spinner.getSelectedItemPosition()) {
	case 0:
	    result = 0;
	    break;
	case 1:
	    result = 2;
	    break;
	default:
	    result = 3;
	    break;
	}

	return result;
    }

    protected final void showCategoryDialog()
    {
	AlertDialog.Builder builder = new AlertDialog.Builder(this);

	builder.setTitle(getResources().
		getString(StringIds.category));

	// A TreeSet sorts the category names and drops duplicates, so the dialog lists each once in
	// order.
	final TreeSet<CharSequence> keys = new TreeSet<CharSequence>();

	keys.addAll(attendeeLookup.getCategories().keySet());

	final CharSequence[] cats = new CharSequence[keys.size()];
	// -1 leaves no item preselected when the current category is null or not among the keys.
	int pos = -1;
	int i = 0;

	for (CharSequence cs : keys) {
	    cats[i] = cs;
	    if (category != null && category.equals(cs)) {
		pos = i;
	    }
	    i++;
	}
	builder.setSingleChoiceItems(cats, pos, new ItemChoiceClickListener(this, cats));

	builder.setPositiveButton(getResources().
		getString(StringIds.select),
		new ReloadDismissClickListener(this));
	builder.setNegativeButton(getResources().
		getString(StringIds.cancel),
		new ClearChoiceClickListener(this));

	AlertDialog alert = builder.create();

	alert.show();
    }

    // handle updates from other activities
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
	// Request code 0 is the rule editor. Missing ints fall back to interval 1 and count 0;
	// ruleByMonth is kept as it was.
	if (requestCode == 0 &&
		resultCode == RESULT_OK) {
	    // update recurrence rule values
	    ruleFrequence = intent.getStringExtra("ruleFrequence");
	    ruleInterval = intent.getIntExtra("ruleInterval", 1);
	    ruleByDay = intent.getStringExtra("ruleByDay");
	    ruleByMonthDay = intent.getStringExtra("ruleByMonthDay");
	    ruleBySetPos = intent.getIntExtra("ruleBySetPos", 0);
	    ruleCount = intent.getIntExtra("ruleCount", 0);
	    ruleUntil = intent.getStringExtra("ruleUntil");
	    rrule = intent.getStringExtra("rrule");
	    ruleActivated = intent.getBooleanExtra("ruleActivated", false);

	    // ruleShowRepeats is read after the label update, which it does not affect.
	    updateRepeatLabel();
	    ruleShowRepeats = intent.getBooleanExtra("ruleShowRepeats", false);
	}

	if (requestCode == 1 &&
		resultCode == RESULT_OK) {
	    colorIndividual = intent.getBooleanExtra("colorIndividual", false);
	    colorAsBackground = intent.getBooleanExtra("colorAsBackground", false);
	    // A missing hideEventTitle defaults to true here, while the bundle path defaults it to
	    // false.
	    hideEventTitle = intent.getBooleanExtra("hideEventTitle", true);
	    colorEvent = intent.getIntExtra("colorEvent", 0);
	    if (colorIndividual) {
		colorPreview.setBackgroundColor(colorEvent);
		colorButton.setText(getResources().
			getString(StringIds.colorIndividual));
	    } else {
		colorButton.setText(getResources().
			getString(StringIds.colorCalendar));
	    }
	}

	if (requestCode == 2 &&
		resultCode == RESULT_OK) {
	    final String rem = intent.getStringExtra("reminders");

	    // Only a non-null, different string counts as a change; the label is refreshed in either
	    // case.
	    if (rem != null &&
		    !rem.equals(reminders)) {
		remindersModified = true;
		reminders = rem;
	    }
	    updateRemindersLabel();
	}

	if (requestCode == 3 &&
		resultCode == RESULT_OK) {
	    // Request code 3 stores the picked values and repaints the open color dialog's preview, if
	    // there is one.
	    pickedColorEvent = intent.getIntExtra("colorEvent", 0);
	    pickedColorAsBackground = intent.getBooleanExtra("colorAsBackground", false);
	    pickedHideEventTitle = intent.getBooleanExtra("hideEventTitle", true);

	    if (openDialog != null) {
		openDialog.findViewById(ViewIds.colorDialogPreview).setBackgroundColor(pickedColorEvent);
	    }
	}

	if (requestCode == 4 &&
		resultCode == RESULT_OK) {
	    // picked contact: address to location, name and phone numbers to description
	    String address = "";
	    String name = "";
	    String phone = "";
	    final Uri contactData = intent.getData();
	    // The picked contact's lookup key links its postal address and phone rows.
	    final Cursor lc = getContentResolver().
		    query(contactData, new String[]{"lookup"}, null, null, null);

	    if (lc.getCount() > 0 &&
		    lc.moveToFirst()) {
		final String id = lc.getString(lc.getColumnIndex("lookup"));
		Cursor cur = getContentResolver().query(
			ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
			null,
			"lookup=?",
			new String[]{id},
			null);

		if (cur != null) {
		    if (cur.getCount() > 0 &&
			    cur.moveToFirst()) {
			// Only the first postal row's data1 is used as the address.
			address = cur.getString(cur.getColumnIndex("data1"));
		    }
		    cur.close();
		}
		// get phone numbers
		cur = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
			null, "lookup=? AND mimetype=?", new String[]{
			    id, "vnd.android.cursor.item/phone_v2"},
			null);
		if (cur != null) {
		    String sep = "";

		    try {
			// The display name comes from the first phone row; numbers from rows whose
			// has_phone_number is positive are joined with ", ", for example "111, 222".
			while (cur.moveToNext()) {
			    if (name.length() == 0) {
				name = cur.getString(cur.getColumnIndex("display_name"));
			    }
			    final String has = cur.getString(cur.getColumnIndex("has_phone_number"));

			    if (Integer.parseInt(has) > 0) {
				if (phone.length() > 0) {
				    sep = ", ";
				}
				phone += sep + cur.getString(cur.getColumnIndex("data1"));
			    }
			}
		    } catch (Exception e) {
			e.printStackTrace();
		    }
		    cur.close();
		}
	    }
	    if (lc != null) {
		lc.close();
	    }
	    // The location is always replaced, with an empty string when the contact has no postal
	    // address.
	    locationField.setText(address);
	    // An existing description is kept; otherwise it becomes "Name (111, 222)", or just the
	    // name when there are no numbers.
	    if (descriptionField.getText().length() == 0) {
		descriptionField.setText(name + (phone.length() > 0 ? " (" + phone + ")" : ""));
	    }

	}

	super.onActivityResult(requestCode, resultCode, intent);
    }

    final void fetchWeather(String address, String lang, String unit)
    {
	// Set before the tab is shown so a later restoreFromBundle keeps the weather tab visible.
	weatherFetched = true;
	// The country name "Germany" is shortened to "DE" before the address is used for display and
	// lookup.
	address = address.replace("Germany", "DE");

	TabHost tabs = (TabHost) findViewById(android.R.id.tabhost);

	tabs.getTabWidget().getChildAt(2).setVisibility(View.VISIBLE);
	((TextView) findViewById(ViewIds.weatherLocationText)).setText(address);
	// The button stays disabled after a fetch, so the search cannot be started twice from it.
	weatherButton.setEnabled(false);
	try {
	    // The task receives address, lower-cased language, unit, "0" and null; any exception while
	    // starting it is swallowed.
	    new EventLoadTask(this).execute(new String[]{
			address, lang.toLowerCase(), unit, "0", null
		    });
	} catch (Exception e) {
	}
    }
}
