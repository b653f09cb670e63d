/*
 * Checks event encryption through the OpenPGP provider that OpenPgpApi reaches under Robolectric.
 * setUp creates a local calendar, turns encryption on and maps that calendar to a key account in
 * the default preferences, under "pref_PGPAccount#" followed by the calendar id. Events are saved
 * through a new CalendarStore. They are then checked either as raw provider columns or after a
 * second store loads them for the day. The last tests drive the main and preferences screens,
 * where decrypt failures and the key choice run through dialogs, toasts and activity results.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListView;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.openintents.openpgp.util.OpenPgpApi;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import de.meldaza.personalcalendar.AppFixture;
import de.meldaza.personalcalendar.CalendarPreferencesActivity;
import de.meldaza.personalcalendar.PersonalCalendarMain;
import de.meldaza.personalcalendar.prefs.PreferencesScreenTest;

/** Event texts encrypted through the OpenPGP provider (its stand-in) and read back; the key choice. */
@RunWith(RobolectricTestRunner.class)
public class EncryptedEventsTest {
    Context ctx;
    /**
     * Row id of the local calendar; it is also part of the preference key that holds its account.
     */
    long calendar;
    Calendar day;

    @Before
    public void setUp() {
        // the app's loads, on their threads, fill the store's maps while the main thread reads them
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ctx = RuntimeEnvironment.getApplication();
        calendar = AppFixture.localCalendar(ctx, "Private");
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("pref_encryptEvents", true)
                .putString("pref_PGPAccount#" + calendar, "me@example.org").commit();
        day = Calendar.getInstance();
        // Today at 10 in the default zone; minutes and seconds keep the clock's values.
        day.set(Calendar.HOUR_OF_DAY, 10);
    }

    private CalendarStore store() {
        CalendarStore store = new CalendarStore();
        store.initialize(ctx);
        return store;
    }

    /**
     * Saves a one-hour event from day with a title and a description but no zone, and returns its
     * row id.
     */
    private int save(CalendarStore store, String title) {
        CalendarEvent ev = new CalendarEvent();
        ev.title = title;
        ev.setDescription("Room 4");
        ev.calendar = store.getCalendar((int) calendar);
        ev.startMillis = day.getTimeInMillis();
        ev.endMillis = ev.startMillis + 3600000L;
        return store.saveEventNow(ev);
    }

    /**
     * Reads one column of one event row straight from the resolver, so the test sees the stored
     * text before any decryption by the store.
     */
    private String column(int id, String column) {
        Cursor c = ctx.getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[] { column },
                "_id=" + id, null, null);
        c.moveToFirst();
        String value = c.getString(0);
        c.close();
        return value;
    }

    private String titleOnDay() {
        CalendarStore store = store();
        // The window reaches one day either side of day; the fresh store decrypts while it loads.
        store.queryEvents(day.getTimeInMillis() - 86400000L, day.getTimeInMillis() + 86400000L);
        return store.getEventsOnDay(day).iterator().next().get(0).title;
    }

    @Test
    public void savedEventStandsArmoredAndReadsBackPlain() {
        int id = save(store(), "Doctor");
        // Both free-text columns are stored ASCII-armored, and the plain title must not appear in
        // the stored text.
        assertTrue(column(id, "title").startsWith("-----BEGIN PGP MESSAGE-----"));
        assertTrue(column(id, "description").startsWith("-----BEGIN PGP MESSAGE-----"));
        assertFalse(column(id, "title").contains("Doctor"));
        assertEquals("Doctor", titleOnDay());
    }

    @Test
    public void failedEncryptionKeepsTheTitle() throws Exception {
        // the provider's key of the account is unreadable: the request fails
        try (FileWriter w = new FileWriter(new File(ctx.getDir("openpgp", 0), "me%40example.org.asc"))) {
            w.write("not a key");
        }
        int id = save(store(), "Doctor");
        // When the request fails, both texts are stored unencrypted.
        assertEquals("Doctor", column(id, "title"));
        assertEquals("Room 4", column(id, "description"));
    }

    @Test
    public void userInteractionOfTheProviderIsPassedToTheMainScreen() throws Exception {
        // a text encrypted for a key the provider does not hold for the calendar's account
        Intent request = new Intent(OpenPgpApi.ACTION_ENCRYPT).putExtra("user_ids", new String[] { "other@example.org" });
        ByteArrayOutputStream armored = new ByteArrayOutputStream();
        new OpenPgpApi(ctx, null).executeApi(request, new ByteArrayInputStream("Doctor".getBytes("UTF-8")), armored);
        AppFixture.event(ctx, calendar, armored.toString("UTF-8"), day.getTimeInMillis(), day.getTimeInMillis() + 3600000L,
                false, null);

        // Starting the main screen loads the day. Decrypting this text needs user interaction, so
        // the provider's pending intent reaches startIntentSenderFromChild, which Main records.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertEquals(9915, main.requestCode);
        assertNotNull(main.sender);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Cannot decrypt event!"));
        // After the failure, the calendar's key account is removed from the preferences and the
        // event shows the fixed text checked next.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(ctx).contains("pref_PGPAccount#" + calendar));
        assertEquals("nicht entschlüsselbar", PersonalCalendarMain.eventStore.getEventsOnDay(day).iterator().next().get(0).title);
    }

    /** the screen's key choice: the first calendar in its list, the account typed and confirmed */
    private static void chooseKey(CalendarPreferencesActivity prefs, String account) {
        Preference choose = prefs.findPreference("pref_chooseKey");
        choose.getOnPreferenceClickListener().onPreferenceClick(choose);
        // Item 0 picks the first calendar in the dialog's list; a second dialog then asks for the
        // account.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(ViewIds.listCalendars)).performItemClick(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(ViewIds.pgpAccountText)).setText(account);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the confirm button posted to the main looper, so its effects are in place
        // when chooseKey returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void keyChoiceSavesTheAccountTheProviderEncryptsFor() {
        PackageInfo keychain = new PackageInfo();
        keychain.packageName = "org.sufficientlysecure.keychain";
        shadowOf(ctx.getPackageManager()).installPackage(keychain);
        CalendarPreferencesActivity prefs = Robolectric.buildActivity(CalendarPreferencesActivity.class).setup().get();
        chooseKey(prefs, "you@example.org");
        // The typed account is stored under the preference key built from the chosen calendar's
        // id.
        assertEquals("you@example.org",
                PreferenceManager.getDefaultSharedPreferences(ctx).getString("pref_PGPAccount#" + calendar, null));
    }

    /** a key chosen and encryption ticked in the screen the main opened hold for the main's next event */
    @Test
    public void keyChosenInThePreferencesEncryptsTheNextEventOfTheSameSession() {
        // Preferences are cleared first, so the encryption switch and the key account come only
        // from what this session sets in the screen.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().clear().commit();
        PackageInfo keychain = new PackageInfo();
        keychain.packageName = "org.sufficientlysecure.keychain";
        shadowOf(ctx.getPackageManager()).installPackage(keychain);
        PersonalCalendarMain main = Robolectric.buildActivity(PersonalCalendarMain.class).setup().get();
        CalendarPreferencesActivity prefs = PreferencesScreenTest.openFrom(main);
        chooseKey(prefs, "me@example.org");
        ((CheckBoxPreference) prefs.findPreference("pref_encryptEvents")).setChecked(true);
        PreferencesScreenTest.back(main, prefs);

        // Menu item 1 starts the event editor for a result; the result intent stands in for the
        // editor's answer, with calendar, title, an empty rule and the times.
        shadowOf(main).clickMenuItem(1);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("calendarId", (int) calendar).putExtra("title", "Doctor").putExtra("ruleFrequence", "")
                        .putExtra("dtstart", day.getTimeInMillis()).putExtra("dtend", day.getTimeInMillis() + 3600000L));
        Cursor c = ctx.getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[] { "title" }, null, null, null);
        c.moveToFirst();
        // The saved title is armored, so main used the key and the switch set in the screen it
        // opened, without being restarted.
        assertTrue(c.getString(0), c.getString(0).startsWith("-----BEGIN PGP MESSAGE-----"));
        c.close();
    }

    /** the main screen, noting the provider's screen it is asked to start */
    public static class Main extends PersonalCalendarMain {
        int requestCode;
        IntentSender sender;

        @Override
        public void startIntentSenderFromChild(Activity child, IntentSender intent, int requestCode, Intent fillInIntent,
                int flagsMask, int flagsValues, int extraFlags) {
            // Recording the sender and request code instead of calling through keeps the
            // provider's screen from opening during the test.
            this.sender = intent;
            this.requestCode = requestCode;
        }
    }
}
