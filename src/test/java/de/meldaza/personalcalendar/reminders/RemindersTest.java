/*
 * Tests for event reminders, birthday reminders and the alarms that drive them. Setup turns
 * reminders on and creates a calendar with one event starting on a whole minute two hours ahead.
 * It adds a 10-minute alert reminder to that event and registers the contacts provider. Alarms are
 * set in three ways: by starting the main activity, by calling scheduleEventReminders, or by
 * sending a broadcast. The alarms are picked out by the action of their saved intent, fired
 * through the shadow AlarmManager, and checked in the shadow NotificationManager. Birthdays come
 * from contact data rows; midnight() starts the main so contact events load, then sends
 * MIDNIGHT_PASSED.
 */
package de.meldaza.personalcalendar.reminders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Reminders;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.providers.contacts.ContactsProviderStandIn;

import de.meldaza.personalcalendar.AppFixture;
import de.meldaza.personalcalendar.PersonalCalendarMain;
import de.meldaza.personalcalendar.utils.ContactsAutoComplete;
import de.meldaza.personalcalendar.utils.ContactsSuggestionAdapter;
import de.meldaza.personalcalendar.utils.db.NotifierContentProvider;
import unnamed.ViewIds;

/** Event reminders, their notification, contact birthdays and the receiver's alarms. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    /**
     * Prefix of the broadcast actions; alarms() compares it plus an action name with each saved
     * intent's action.
     */
    private static final String PKG = "de.meldaza.personalcalendar.";
    private Context context;
    private SharedPreferences prefs;
    private long start;
    private long eventId;
    private long calendar;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(NotifierContentProvider.class, "de.meldaza.personalcalendar.notifier");
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean("default_remindEvents", true).commit();
        calendar = AppFixture.localCalendar(context, "Personal");
        // The current time is cut down to whole minutes and 120 minutes are added. For example,
        // 10:15:42 becomes 12:15:00, so the 10-minute reminder is due at 12:05:00.
        start = (System.currentTimeMillis() / 60000 + 120) * 60000;
        eventId = AppFixture.event(context, calendar, "Dentist", start, start + 3600000L, false, null);
        // reminder() attaches to the current eventId, so it must run after the event is created.
        reminder(10, Reminders.METHOD_ALERT);
        ContactsProviderStandIn.register(context);
    }

    @Test
    public void startSetsTheAlarmOfAComingReminder() {
        Robolectric.buildActivity(PersonalCalendarMain.class).setup();
        ScheduledAlarm alarm = alarms(PKG + "REMIND_EVENT").get(0);
        // The trigger time is the start minus the reminder's 10 minutes.
        assertEquals(start - 10 * 60000L, alarm.triggerAtTime);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        // The id travels as an int extra; the long eventId is compared with it after widening.
        assertEquals(eventId, intent.getIntExtra("id", -1));
        assertEquals("Dentist", intent.getStringExtra("title"));
    }

    @Test
    public void firedReminderShowsItsNotificationOnce() {
        fire(eventAlarm());
        assertEquals(1, notifications().getAllNotifications().size());
        // The notification's id is the event id cast to int.
        assertEquals("Dentist", notifications().getNotification((int) eventId).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void deletingTheReminderDismissesIt() throws Exception {
        fire(eventAlarm());
        // The notification's first action is sent and the looper idled so the receiver can cancel
        // it.
        notifications().getNotification((int) eventId).actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications().getAllNotifications().size());
    }

    @Test
    public void todaysBirthdayIsNotifiedWithItsSound() {
        prefs.edit().putBoolean("default_remindPlayEventReminderSound", true).commit();
        birthdayToday("Anna Lee");
        midnight();
        fire(alarms(PKG + "REMIND_BIRTHDAY").get(0));
        Notification n = notifications().getAllNotifications().get(0);
        // The title carries the age, which is the current year minus the birth year 1990 set by
        // birthdayToday.
        assertEquals("Anna Lee (" + (Calendar.getInstance().get(Calendar.YEAR) - 1990) + ") Birthday",
                n.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(n.sound);
    }

    @Test
    public void bootSetsTheAlarmsAgain() {
        // A boot broadcast must set both the event reminder and the next midnight alarm again.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(start - 10 * 60000L, alarms(PKG + "REMIND_EVENT").get(0).triggerAtTime);
        // Next local midnight: tomorrow's date with the hour, minutes, seconds and milliseconds
        // set to zero.
        Calendar midnight = Calendar.getInstance();
        midnight.add(Calendar.DAY_OF_MONTH, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        assertEquals(midnight.getTimeInMillis(), alarms(PKG + "MIDNIGHT_PASSED").get(0).triggerAtTime);
    }

    @Test
    public void onlyComingAlertRemindersGetAlarms() {
        // The email reminder gets no alarm. The 180-minute alert would ring 120 − 180 = −60
        // minutes from now, in the past, so only the setup's 10-minute reminder is left.
        reminder(15, Reminders.METHOD_EMAIL);
        reminder(180, Reminders.METHOD_ALERT);
        PersonalCalendarMain.scheduleEventReminders(context);
        assertEquals(1, alarms(PKG + "REMIND_EVENT").size());
    }

    @Test
    public void allDayReminderRingsAtTheReminderHour() {
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Calendar is lenient by default, so day + 1 past the month's end rolls into the next
        // month.
        day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH) + 1, 0, 0, 0);
        day.set(Calendar.MILLISECOND, 0);
        eventId = AppFixture.event(context, calendar, "Holiday", day.getTimeInMillis(), day.getTimeInMillis() + 86400000L, true, null);
        // Because eventId now holds the all-day event, this reminder attaches to it.
        reminder(0, Reminders.METHOD_ALERT);
        Calendar eight = Calendar.getInstance();
        // The expected ring time is 08:00 local time on the same calendar date as the UTC day.
        eight.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 8, 0, 0);
        eight.set(Calendar.MILLISECOND, 0);
        PersonalCalendarMain.scheduleEventReminders(context);
        for (ScheduledAlarm alarm : alarms(PKG + "REMIND_EVENT")) {
            // The setup's event has its own alarm, so this looks for the alarm whose intent
            // carries the all-day event's id.
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", 0) == eventId) {
                assertEquals(eight.getTimeInMillis(), alarm.triggerAtTime);
                return;
            }
        }
        throw new AssertionError("no alarm for the all-day event");
    }

    @Test
    public void remindersOffSetAndShowNothing() {
        prefs.edit().putBoolean("default_remindEvents", false).commit();
        PersonalCalendarMain.scheduleEventReminders(context);
        assertEquals(0, alarms(PKG + "REMIND_EVENT").size());
        // The reminder intent is sent directly to check that the receiver also shows nothing while
        // reminders are off.
        context.sendBroadcast(new Intent(PKG + "REMIND_EVENT").setPackage(context.getPackageName())
                .putExtra("id", (int) eventId).putExtra("title", "Dentist"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications().getAllNotifications().size());
    }

    @Test
    public void aBirthdayShownIsNotShownAgainThatDay() {
        // With the reminder hour at 0, the midnight run notifies at once, as the first assertion
        // expects.
        prefs.edit().putString("default_remindHour", "0").commit();
        birthdayToday("Bo Berg");
        midnight();
        assertEquals(1, notifications().getAllNotifications().size());
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // The time-zone change runs the birthday check again, and it must not notify a second time
        // that day.
        context.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications().getAllNotifications().size());
    }

    @Test
    public void midnightWithTheAppClosedNotifiesTheBirthday() {
        prefs.edit().putString("default_remindHour", "0").commit();
        birthdayToday("Cy Dahl");
        // Clearing the store and the receiver's activity makes the midnight broadcast run with no
        // main activity present.
        PersonalCalendarMain.eventStore = null;
        PersonalCalendarMain.PCReceiver.setActivity(null);
        context.sendBroadcast(new Intent(PKG + "MIDNIGHT_PASSED").setPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, notifications().getAllNotifications().size());
    }

    @Test
    public void contactSuggestionsOfferNameAndAddress() {
        contact("Anna Lee", Email.CONTENT_ITEM_TYPE, "anna@example.org", Email.TYPE_HOME);
        contact("Bo Berg", Email.CONTENT_ITEM_TYPE, "bo@example.org", Email.TYPE_HOME);
        ContactsSuggestionAdapter adapter = (ContactsSuggestionAdapter) new ContactsAutoComplete(context).getAdapter();
        // The query "an" matches only one of the two contacts.
        adapter.changeCursor(adapter.runQueryOnBackgroundThread("an"));
        assertEquals(1, adapter.getCount());
        View row = adapter.getView(0, null, new FrameLayout(context));
        assertEquals("anna@example.org", ((TextView) row.findViewById(ViewIds.contactEmail)).getText().toString());
        // The chosen suggestion is turned into the name followed by the address in angle brackets.
        assertEquals("Anna Lee <anna@example.org>", adapter.convertToString(adapter.getCursor()));
    }

    @Test
    public void startListsTheComingBirthdaysAndRemindsTodays() throws Exception {
        birthdayToday("Anna Berg");
        Calendar later = Calendar.getInstance();
        later.add(Calendar.DAY_OF_MONTH, 2);
        // The second birthday falls two days ahead, so it is listed but gets no reminder alarm of
        // its own; only one birthday alarm is expected.
        contact("Carl Dorn", Event.CONTENT_ITEM_TYPE, String.format("1985-%1$tm-%1$td", later), Event.TYPE_BIRTHDAY);
        // AsyncTask work runs inline so the lists are filled before the drawn texts are read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PersonalCalendarMain main = Robolectric.buildActivity(PersonalCalendarMain.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String shown = AppFixture.drawnTexts(main.findViewById(ViewIds.eventsList), 480, 400, null).toString()
                + AppFixture.drawnTexts(main.findViewById(ViewIds.contactEventsList), 480, 400, null);
        assertTrue(shown, shown.contains("Anna Berg") && shown.contains("Carl Dorn"));
        assertEquals(1, alarms(PKG + "REMIND_BIRTHDAY").size());
    }

    /** the main running with its contact events loaded, then the midnight alarm */
    private void midnight() {
        // Contact events load through AsyncTask, so they are made to run inline before the main
        // starts.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.buildActivity(PersonalCalendarMain.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        context.sendBroadcast(new Intent(PKG + "MIDNIGHT_PASSED").setPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void reminder(int minutes, int method) {
        ContentValues values = new ContentValues();
        values.put(Reminders.EVENT_ID, eventId);
        values.put(Reminders.MINUTES, minutes);
        values.put(Reminders.METHOD, method);
        context.getContentResolver().insert(Reminders.CONTENT_URI, values);
    }

    /**
     * Turns on contact reminders and birthdays, and gives the contact today's month and day in the
     * year 1990.
     */
    private void birthdayToday(String name) {
        prefs.edit().putBoolean("default_remindContactEvents", true).putBoolean("default_showContactBirthdays", true).commit();
        contact(name, Event.CONTENT_ITEM_TYPE, String.format("1990-%1$tm-%1$td", Calendar.getInstance()), Event.TYPE_BIRTHDAY);
    }

    private void contact(String name, String mimetype, String data, int type) {
        ContentValues values = new ContentValues();
        // An empty raw contact is inserted, and its id is read from the last path segment of the
        // returned URI.
        long raw = Long.parseLong(context.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, values).getLastPathSegment());
        values.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
        // The same ContentValues are reused, so they are cleared before the second data row is
        // filled.
        values.clear();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
        values.put(ContactsContract.Data.MIMETYPE, mimetype);
        // DATA1 holds the value, such as an address or a date, and DATA2 holds its type.
        values.put(ContactsContract.Data.DATA1, data);
        values.put(ContactsContract.Data.DATA2, type);
        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }

    private ScheduledAlarm eventAlarm() {
        PersonalCalendarMain.scheduleEventReminders(context);
        return alarms(PKG + "REMIND_EVENT").get(0);
    }

    private void fire(ScheduledAlarm alarm) {
        shadowAlarms().fireAlarm(alarm);
        // The looper is idled so the work the receiver posts runs before the caller checks
        // notifications.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<ScheduledAlarm> alarms(String action) {
        List<ScheduledAlarm> found = new ArrayList<ScheduledAlarm>();
        for (ScheduledAlarm alarm : shadowAlarms().getScheduledAlarms()) {
            // Alarms are matched by the action of the intent saved in their PendingIntent.
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                found.add(alarm);
            }
        }
        return found;
    }

    private ShadowAlarmManager shadowAlarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    private org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }
}
