/*
 * Tests for the preferences activity that drive each preference through the listener it registers,
 * or through the dialog that listener opens, and then check the result in shared preferences, the
 * calendar provider, files on disk, the latest toast or the activity result. Before each test,
 * AsyncTask work is made to run inline, the calendar provider class is registered, and a new
 * CalendarStore is installed in the main activity's static fields. Most tests open the screen
 * directly through a kept ActivityController. The later tests start the main activity, open the
 * screen through its menu item 7 with openFrom, and hand the result back with back, so the running
 * main reacts as it would at run time.
 */
package de.meldaza.personalcalendar.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.providers.calendar.CalendarProviderStandIn;

import de.meldaza.personalcalendar.AppFixture;
import de.meldaza.personalcalendar.CalendarPreferencesActivity;
import de.meldaza.personalcalendar.PersonalCalendarMain;
import de.meldaza.personalcalendar.utils.PreferenceWidgetsTest;
import de.meldaza.personalcalendar.utils.StickerExplorer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import unnamed.CalendarStore;
import unnamed.ColorProfile;
import unnamed.ViewIds;
import weatherservice.WeatherServer;

/** The preference screen's jobs, each through the screen's own listeners. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesScreenTest {

    private Context context;
    /**
     * Category file: a category's colour is stored under its name, and its options under keys made
     * of the name and a suffix, such as Work_asBackground or Work_defaultTitle.
     */
    private SharedPreferences categories;
    /**
     * Kept in a field so a test can drive the lifecycle after opening, as the calendar test does
     * with pause().
     */
    private ActivityController<CalendarPreferencesActivity> controller;

    @Before
    public void setUp() {
        // the app's loads, on their threads, fill the store's maps while the main thread reads them
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        context = RuntimeEnvironment.getApplication();
        // CalendarContract URIs use the authority com.android.calendar, so resolver queries in the
        // tests and in the screen reach this provider class.
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, "com.android.calendar");
        categories = context.getSharedPreferences("prefCategories", 0);
        // One new store is assigned to both static fields, so code reading either field sees the
        // same instance, and no store from an earlier test stays referenced by them.
        PersonalCalendarMain.eventStore = PersonalCalendarMain.dataManager = new CalendarStore();
        PersonalCalendarMain.eventStore.initialize(context);
        PersonalCalendarMain.eventStore.loadCategories();
    }

    /** loaded into the main's store as the main's start does */
    private long calendar(String name) {
        // The calendar is inserted first, so the store's adapter is built afterwards with the new
        // calendar present; tests that only need the provider row call AppFixture.localCalendar
        // directly.
        long id = AppFixture.localCalendar(context, name);
        PersonalCalendarMain.eventStore.createCalendarAdapter(0);
        return id;
    }

    private CalendarPreferencesActivity open() {
        // setup() takes the activity through create, start and resume, so its preferences and
        // listeners exist on return.
        controller = Robolectric.buildActivity(CalendarPreferencesActivity.class).setup();
        return controller.get();
    }

    /**
     * Calls the registered click listener directly, not performClick; a preference with no click
     * listener throws a NullPointerException here.
     */
    private static void click(Preference preference) {
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    private static Preference child(PreferenceActivity activity, String key, int index) {
        // Throws a ClassCastException if the key names a preference that is not a group.
        return ((PreferenceGroup) activity.findPreference(key)).getPreference(index);
    }

    /**
     * Linear search of the direct children of the category screen by title; it returns null when
     * no title matches, which the delete test checks.
     */
    private static Preference category(PreferenceActivity activity, String name) {
        PreferenceGroup list = (PreferenceGroup) activity.findPreference("prefScreen_categories");
        for (int i = 0; i < list.getPreferenceCount(); i++) {
            if (name.equals(list.getPreference(i).getTitle())) {
                return list.getPreference(i);
            }
        }
        return null;
    }

    /** picks an entry of the options dialog of the category Work */
    private static void categoryOption(PreferenceActivity activity, int option) {
        click(category(activity, "Work"));
        // The index is the item position in the options list; the tests use 0 for the colour, 1
        // for rename, 2 for defaults and 3 for delete.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
    }

    /**
     * Green is taken as text so a test can type a value outside 0 to 255. Example: (10, "300", 30)
     * is saved as Color.rgb(10, 255, 30).
     */
    private static void confirmColour(int red, String green, int blue) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(ViewIds.editRed)).setText(String.valueOf(red));
        ((EditText) dialog.findViewById(ViewIds.editGreen)).setText(green);
        ((EditText) dialog.findViewById(ViewIds.editBlue)).setText(String.valueOf(blue));
        dialog.findViewById(ViewIds.buttonColorOk).performClick();
    }

    private static void positive(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads one integer column of the calendar row with this id, and returns -1 when no such row
     * exists.
     */
    private int calendarInt(String column, long id) {
        Cursor c = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, new String[] {column},
                "_id=?", new String[] {String.valueOf(id)}, null);
        int value = c.moveToFirst() ? c.getInt(0) : -1;
        c.close();
        return value;
    }

    @Test
    public void categoryColourIsSavedWithItsOptionsAndFieldsClampedTo255() {
        // The category is seeded with a colour before the screen opens, so it appears in the
        // category list.
        categories.edit().putInt("Work", Color.GRAY).commit();
        CalendarPreferencesActivity activity = open();
        categoryOption(activity, 0);
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(ViewIds.checkAsBackground)).setChecked(true);
        // Green "300" is above 255 and must be stored as 255.
        confirmColour(10, "300", 30);
        assertEquals(Color.rgb(10, 255, 30), categories.getInt("Work", 0));
        assertTrue(categories.getBoolean("Work_asBackground", false));
    }

    @Test
    public void categoryIsRenamed() {
        categories.edit().putInt("Work", Color.GRAY).commit();
        CalendarPreferencesActivity activity = open();
        categoryOption(activity, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(ViewIds.editCategoryName)).setText("Office");
        dialog.findViewById(ViewIds.buttonDialogPositive).performClick();
        // A rename moves the stored key and rebuilds the list title, so both the old key and the
        // old entry must be gone.
        assertTrue(categories.contains("Office"));
        assertFalse(categories.contains("Work"));
        assertTrue(category(activity, "Office") != null);
    }

    @Test
    public void categoryDefaultsKeepTheStoredTimesUnlessChanged() {
        // Only the start time is seeded; the dialog is saved without touching it, so "08:30" must
        // come through unchanged.
        categories.edit().putInt("Work", Color.GRAY).putString("Work_defaultStartTime", "08:30").commit();
        CalendarPreferencesActivity activity = open();
        categoryOption(activity, 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(ViewIds.checkDefaultTitle)).setChecked(true);
        ((EditText) dialog.findViewById(ViewIds.editDefaultTitle)).setText("Standup");
        ((CheckBox) dialog.findViewById(ViewIds.checkDefaultSticker)).setChecked(true);
        dialog.findViewById(ViewIds.buttonSticker).performClick();
        ViewGroup parent = (ViewGroup) dialog.findViewById(unnamed.ResourceIds.iconPickerParent);
        // The sticker grid is the last child of the picker's parent view.
        GridView stickers = (GridView) parent.getChildAt(parent.getChildCount() - 1);
        // Picking grid position 2 stores the sticker value "1", as the assertion checks.
        stickers.performItemClick(null, 2, 2);
        dialog.findViewById(ViewIds.buttonDialogPositive).performClick();
        assertTrue(categories.getBoolean("Work_defaultTitleEnabled", false));
        assertEquals("Standup", categories.getString("Work_defaultTitle", null));
        assertEquals("08:30", categories.getString("Work_defaultStartTime", null));
        assertEquals("1", categories.getString("Work_defaultSticker", null));
    }

    @Test
    public void categoryIsDeleted() {
        categories.edit().putInt("Work", Color.GRAY).commit();
        CalendarPreferencesActivity activity = open();
        // Delete acts on the option click alone; no confirmation button is pressed.
        categoryOption(activity, 3);
        assertFalse(categories.contains("Work"));
        assertEquals(null, category(activity, "Work"));
    }

    @Test
    public void categoriesExportedToTheFileComeBackOnImport() {
        categories.edit().putInt("Work", Color.GRAY).commit();
        CalendarPreferencesActivity activity = open();
        click(activity.findPreference("prefScreen_categories_export"));
        assertEquals("Export succeeded", ShadowToast.getTextOfLatestToast());
        // The file is cleared between export and import, so the colour found afterwards can only
        // come from the exported file.
        categories.edit().clear().commit();
        click(activity.findPreference("prefScreen_categories_import"));
        assertEquals(Color.GRAY, categories.getInt("Work", 0));
        assertTrue(category(activity, "Work") != null);
    }

    @Test
    public void calendarShownSyncedAndColouredIsWrittenOnPause() {
        // Only the provider row is created; the screen lists calendars from the provider, so this
        // calendar is child 0 of each calendar list.
        long id = AppFixture.localCalendar(context, "Personal");
        CalendarPreferencesActivity activity = open();
        Preference shown = child(activity, "prefScreen_calendarsToShow", 0);
        // The new value is sent through the change listener without touching the checkbox.
        shown.getOnPreferenceChangeListener().onPreferenceChange(shown, false);
        Preference synced = child(activity, "prefScreen_calendarsToSync", 0);
        synced.getOnPreferenceChangeListener().onPreferenceChange(synced, false);
        click(child(activity, "prefScreen_calendarsColor", 0));
        confirmColour(1, "2", 3);
        // Visibility, sync and colour changes are written to the provider only on pause, so they
        // are read after controller.pause().
        controller.pause();
        assertEquals(0, calendarInt(CalendarContract.Calendars.VISIBLE, id));
        assertEquals(0, calendarInt(CalendarContract.Calendars.SYNC_EVENTS, id));
        assertEquals(Color.rgb(1, 2, 3), calendarInt(CalendarContract.Calendars.CALENDAR_COLOR, id));
        // The screen sets result code 5 after these changes, and the main reacts to that code when
        // the screen closes.
        assertEquals(5, shadowOf(activity).getResultCode());
    }

    @Test
    public void localCalendarIsCreatedAndDeleted() {
        CalendarPreferencesActivity activity = open();
        click(activity.findPreference("prefScreen_createCalendar"));
        AlertDialog create = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) create.findViewById(ViewIds.calendarNameText)).setText("Trips");
        positive(create);
        // The new calendar shows up as the first entry of the visible-calendars list without
        // reopening the screen.
        assertEquals("Trips", child(activity, "prefScreen_calendarsToShow", 0).getTitle());
        assertEquals(5, shadowOf(activity).getResultCode());

        click(activity.findPreference("prefScreen_deleteCalendar"));
        // The delete flow takes two steps: choose the calendar from the list, then confirm in the
        // second dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        positive(ShadowAlertDialog.getLatestAlertDialog());
        Cursor trips = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, null,
                "calendar_displayName='Trips'", null, null);
        assertEquals(0, trips.getCount());
        trips.close();
    }

    @Test
    public void defaultCalendarIsStoredAsNameAndAccount() {
        AppFixture.localCalendar(context, "Personal");
        CalendarPreferencesActivity activity = open();
        // Preference.onClick is protected, so it is called through reflection.
        ReflectionHelpers.callInstanceMethod(activity.findPreference("default_calendar"), "onClick");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        // The value joins the calendar's display name and its account with '%'; in this fixture
        // both read Personal.
        assertEquals("Personal%Personal",
                PreferenceManager.getDefaultSharedPreferences(context).getString("default_calendar", null));
    }

    @Test
    public void userColourProfileIsMadeDefaultAndItsColoursEdited() {
        // Clearing the static profile list lets the constructor build the profiles afresh for this
        // test.
        ReflectionHelpers.setStaticField(ColorProfile.class, "profiles", null);
        new ColorProfile(context);
        CalendarPreferencesActivity activity = open();
        // Child 2 of the profile screen is the user profile group. Its child 0 makes it the
        // default, and its child 1 is a group of colour entries.
        PreferenceGroup user = (PreferenceGroup) child(activity, "prefScreen_colorProfiles", 2);
        click(user.getPreference(0));
        // Making it the default stores its index 2, adds " (default)" to its title and leaves
        // profile 0 with its plain title.
        assertEquals(2, context.getSharedPreferences("prefColorProfiles", 0).getInt("defaultProfile", 0));
        assertEquals("User profile 1 (default)", user.getTitle());
        assertEquals("Profile 1", child(activity, "prefScreen_colorProfiles", 0).getTitle());

        click(((PreferenceGroup) user.getPreference(1)).getPreference(0));
        confirmColour(9, "8", 7);
        // The first colour entry of profile 2 is saved under the key cp2_wd1.
        assertEquals(Color.rgb(9, 8, 7), context.getSharedPreferences("prefColorProfiles", 0).getInt("cp2_wd1", 0));
    }

    @Test
    public void csvTemplateIsWrittenAndItsEventsImported() {
        // calendar() also loads the calendar into the store, so the imported template event has a
        // calendar to go to.
        calendar("Personal");
        CalendarPreferencesActivity activity = open();
        click(activity.findPreference("pref_createCSVTemplate"));
        // The template file goes to the root of external storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "PCEventsTemplate.csv").exists());
        click(activity.findPreference("pref_importCSVTemplateEvents"));
        assertEquals("1 events imported", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void csvFileChosenInTheFileExplorerIsImported() throws Exception {
        calendar("Personal");
        CalendarPreferencesActivity activity = open();
        click(activity.findPreference("pref_importCSVEvents"));
        // Import starts the file explorer for a result and asks it to filter files ending in .csv.
        Intent explorer = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(explorer.getComponent().getClassName().endsWith(".utils.FileExplorer"));
        assertEquals(".csv", explorer.getStringExtra("filter"));

        File csv = new File(context.getFilesDir(), "events.csv");
        FileWriter writer = new FileWriter(csv);
        // A header row and one data row with fields separated by semicolons, which is why one
        // event is reported.
        writer.write("date;title;description\n24.12.2026;Christmas Eve;family\n");
        writer.close();
        // The explorer's reply is handed back with the file's name and full path as extras, the
        // way the explorer would return it.
        shadowOf(activity).receiveResult(explorer, Activity.RESULT_OK,
                new Intent().putExtra("filename", csv.getName()).putExtra("filepath", csv.getPath()));
        assertEquals("1 events imported", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eventsAreExportedAsICalendarFiles() {
        AppFixture.localCalendar(context, "Personal");
        CalendarPreferencesActivity activity = open();
        click(activity.findPreference("pref_exportEvents"));
        // Export writes one iCalendar file named after the calendar.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Personal.ics").exists());
    }

    @Test
    public void stickersChosenInTheStickerExplorerAreImportedAndDeleted() throws Exception {
        // The canonical path is used so the folder names clicked below match those the explorer
        // lists.
        File dir = Files.createTempDirectory("stickers").toFile().getCanonicalFile();
        new FileOutputStream(new File(dir, "star.png")).close();
        CalendarPreferencesActivity activity = open();
        click(activity.findPreference("pref_importSticker"));
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        StickerExplorer explorer = Robolectric.buildActivity(StickerExplorer.class, intent).setup().get();
        // The leading slash is dropped and the path is split, so each folder entry, written with a
        // trailing slash, is clicked from the top folder down to the temp folder.
        for (String folder : dir.getPath().substring(1).split("/")) {
            PreferenceWidgetsTest.click(explorer, folder + "/");
        }
        PreferenceWidgetsTest.click(explorer, "star.png");
        explorer.findViewById(ViewIds.okButton).performClick();
        // The explorer's own result code and intent are passed back to the screen as the reply to
        // its request.
        shadowOf(activity).receiveResult(intent, shadowOf(explorer).getResultCode(), shadowOf(explorer).getResultIntent());
        assertEquals("1 stickers imported", ShadowToast.getTextOfLatestToast());
        // An imported sticker is copied into the image folder of the app's data directory.
        File sticker = new File(context.getApplicationInfo().dataDir, "image/star.png");
        assertTrue(sticker.exists());

        click(activity.findPreference("pref_deleteSticker"));
        // Delete removes the copied file without a confirmation step.
        assertFalse(sticker.exists());
    }

    @Test
    public void mainMenuOpensTheScreenAndAChangedSettingReachesTheRunningMain() {
        PersonalCalendarMain main = Robolectric.buildActivity(PersonalCalendarMain.class).setup().get();
        shadowOf(main).clickMenuItem(7);
        assertEquals(CalendarPreferencesActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // The duration "2:30" must reach the running main through the change alone, without the
        // screen closing: 2 × 60 + 30 gives 150 minutes.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("pref_defaultDuration", "2:30").commit();
        assertEquals(150, PersonalCalendarMain.defaultDurationMinutes);
    }

    /** the screen as the main's menu opens it */
    public static CalendarPreferencesActivity openFrom(PersonalCalendarMain main) {
        shadowOf(main).clickMenuItem(7);
        // peek leaves the request in the queue, so back can later take the same intent with
        // getNext.
        return Robolectric.buildActivity(CalendarPreferencesActivity.class,
                shadowOf(main).peekNextStartedActivityForResult().intent).setup().get();
    }

    /** the screen closed, its result handed to the main */
    public static void back(PersonalCalendarMain main, CalendarPreferencesActivity screen) {
        // The screen is finished before its result code and intent are read.
        screen.finish();
        // The intent recorded by openFrom is taken out of the queue here; receiveResult needs that
        // same intent to match the main's request.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private static void tick(PreferenceActivity screen, String key) {
        // For a checkbox preference, onClick toggles and saves the value. For a text preference,
        // it opens the dialog.
        ReflectionHelpers.callInstanceMethod(screen.findPreference(key), "onClick");
    }

    /** the screen opens over every view; the day view's settings ticked there show in the day view */
    @Test
    public void screenOpensOverEveryViewAndTheDayViewSettingsReachTheDayView() {
        PersonalCalendarMain main = Robolectric.buildActivity(PersonalCalendarMain.class).setup().get();
        // Each of the nine rounds toggles every box once. Nine is odd, so each box ends opposite
        // to its starting value.
        for (int mode = 1; mode <= 9; mode++) {
            main.switchToView(mode);
            CalendarPreferencesActivity screen = openFrom(main);
            tick(screen, "dayView_monthViewAtBottom");
            tick(screen, "dayView_showWeekRow");
            tick(screen, "dayView_showDateColumn");
            back(main, screen);
        }
        main.switchToView(6);
        ViewGroup page = (ViewGroup) ((android.widget.ViewFlipper) main.findViewById(ViewIds.viewFlipper)).getCurrentView();
        android.view.View month = page.findViewWithTag("MonthView");
        ViewGroup column = (ViewGroup) month.getParent();
        // Being the last child of its column puts the month view at the bottom.
        assertEquals(column.getChildCount() - 1, column.indexOfChild(month));
        assertEquals(android.view.View.GONE, month.getVisibility());
        assertEquals(android.view.View.GONE, page.findViewWithTag("DateViewColumn").getVisibility());
        CalendarPreferencesActivity screen = openFrom(main);
        // One more toggle of the week row setting makes the same month view object visible again
        // once the result is back.
        tick(screen, "dayView_showWeekRow");
        back(main, screen);
        assertEquals(android.view.View.VISIBLE, month.getVisibility());
    }

    /** the week-number box is ticked while the month view draws week numbers; a click takes them away */
    @Test
    public void weekNumberBoxIsTickedLikeTheMonthViewDrawsIt() throws Exception {
        // as in a new process, the views read the settings and listen to them once more
        ReflectionHelpers.setStaticField(de.meldaza.personalcalendar.view.CalendarView.class, "initialized", false);
        // With both static flags reset, the next main start reads the settings again and registers
        // its listeners again.
        ReflectionHelpers.setStaticField(de.meldaza.personalcalendar.view.MonthView.class, "prefsLoaded", false);
        PersonalCalendarMain main = Robolectric.buildActivity(PersonalCalendarMain.class).setup().get();
        android.view.View month = ((android.widget.ViewFlipper) main.findViewById(ViewIds.viewFlipper)).getCurrentView()
                .findViewWithTag("MonthView");
        // The number of texts drawn at 480 by 800 is counted while week numbers are still shown.
        int withNumbers = AppFixture.drawnTexts(month, 480, 800, null).size();
        CalendarPreferencesActivity screen = openFrom(main);
        assertTrue(((android.preference.CheckBoxPreference) screen.findPreference("monthView_showWeekNumber")).isChecked());
        tick(screen, "monthView_showWeekNumber");
        back(main, screen);
        // With the week numbers turned off, six fewer texts are drawn.
        assertEquals(withNumbers - 6, AppFixture.drawnTexts(month, 480, 800, null).size());
    }

    /** the month view's font size emptied in its field, which its numberSigned field lets one save: the month draws on at the default size */
    @Test
    public void monthFontSizeEmptiedOnTheScreenLeavesTheMonthViewDrawing() throws Exception {
        PersonalCalendarMain main = Robolectric.buildActivity(PersonalCalendarMain.class).setup().get();
        android.view.View month = ((android.widget.ViewFlipper) main.findViewById(ViewIds.viewFlipper)).getCurrentView()
                .findViewWithTag("MonthView");
        java.util.List<String> before = AppFixture.drawnTexts(month, 480, 800, null);
        CalendarPreferencesActivity screen = openFrom(main);
        android.preference.EditTextPreference size = (android.preference.EditTextPreference) screen.findPreference("monthView_fontSize");
        // Opens the edit dialog; the text is set after this because the dialog's field must exist
        // first.
        tick(screen, "monthView_fontSize");
        size.getEditText().setText("");
        // Saving an empty field stores "", and the month view must still draw exactly the same
        // texts.
        positive((AlertDialog) size.getDialog());
        back(main, screen);
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(main).getString("monthView_fontSize", null));
        assertEquals(before, AppFixture.drawnTexts(month, 480, 800, null));
    }

    @Test
    public void weatherLocationIsSearchedAndChosen() throws Exception {
        // Port 0 lets the server take any free port; the screen finds it through the weatherServer
        // setting.
        WeatherServer server = new WeatherServer(0);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("weatherServer", server.getAddress()).commit();
        try {
            CalendarPreferencesActivity activity = open();
            click(activity.findPreference("default_weatherLocation"));
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(ViewIds.editWeatherSearch)).setText("Berlin");
            dialog.findViewById(ViewIds.buttonWeatherSearch).performClick();
            ListView list = (ListView) dialog.findViewById(ViewIds.listWeatherLocations);
            // The search answers on another thread and posts to the main looper, so this waits up
            // to 200 × 20 ms, about four seconds, for the list's adapter.
            for (int i = 0; i < 200 && list.getAdapter() == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            TextView row = (TextView) list.getAdapter().getView(0, null, list);
            list.performItemClick(row, 0, 0);
            // The chosen row is stored with "Germany" written as "DE", and the same text becomes
            // the preference's summary.
            assertEquals(row.getText().toString().replace("Germany", "DE"), prefs.getString("default_weatherLocation", null));
            assertEquals(prefs.getString("default_weatherLocation", null), activity.findPreference("default_weatherLocation").getSummary());
        } finally {
            // The server is stopped in finally, so it stops even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void contactsColourFollowsItsSwitchAndColourSyncAsksForAReload() {
        CalendarPreferencesActivity activity = open();
        Preference use = activity.findPreference("pref_useContactsEventColor");
        use.getOnPreferenceChangeListener().onPreferenceChange(use, true);
        // Switching the contacts colour on enables the colour preference that depends on it.
        assertTrue(activity.findPreference("pref_contactsEventColor").isEnabled());
        Preference sync = activity.findPreference("pref_eventColorSync");
        sync.getOnPreferenceChangeListener().onPreferenceChange(sync, false);
        // A change to colour sync sets result code 5, so the main reloads when the screen closes.
        assertEquals(5, shadowOf(activity).getResultCode());
    }

    @Test
    public void keyChoiceWithoutOpenKeychainSaysItIsMissing() {
        CalendarPreferencesActivity activity = open();
        click(activity.findPreference("pref_chooseKey"));
        // When no key app is installed, the screen shows a dialog with the missing-app title.
        assertEquals(activity.getString(unnamed.StringIds.keychainMissingTitle),
                shadowOf(ShadowDialog.getLatestDialog()).getTitle());
    }
}
