/*
 * Builds reminder notifications and alarms for calendar events. remindEvents passes each event to
 * scheduleReminder, which uses the notifier content provider as a record of what was reminded
 * when: rows whose event date is before the reminder date are purged and their notifications
 * cancelled, a new event gets a row, and an event already recorded is reminded again only under
 * the one-day rule. A zero vibration value shows the notification at once; any other value defers
 * it to an alarm broadcast carrying the same extras that rescheduleBirthday reads.
 * scheduleUpcomingAlarms sets alarms for stored reminders of events in the next three days, and
 * showEventReminder and dismissNotification act on such broadcasts' extras.
 */
package de.meldaza.personalcalendar;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateFormat;
import android.widget.Toast;

import de.meldaza.personalcalendar.utils.db.NotifierContentProvider;
import de.meldaza.personalcalendar.view.CalendarView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

import unnamed.CalendarEvent;
import unnamed.CalendarStore;
import unnamed.GridCell;
import unnamed.ResourceIds;

public class ReminderManager {

    /**
     * Shared by every call; SimpleDateFormat is not thread-safe, so formatting through it must
     * stay on one thread at a time.
     */
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    private static final String tag = ReminderManager.class.getSimpleName();

    /**
     * dateFormat is built once and shared by all events; each event is handled on its own, so an
     * early return for one event does not stop the rest.
     */
    public static void remindEvents(Context context, long reminderDate, ArrayList<CalendarEvent> events, boolean sound, int vibration, boolean clearAllOld) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.");
        for (CalendarEvent event : events) {
            scheduleReminder(context, reminderDate, event, dateFormat, sound, vibration, clearAllOld);
        }
    }

    /**
     * Purges rows whose event date is before reminderDate, then records or refreshes this event's
     * row and, only if that succeeds, shows the notification now or sets an alarm for it.
     */
    private static void scheduleReminder(Context context, long reminderDate, CalendarEvent event, SimpleDateFormat dateFormat, boolean sound, int vibration, boolean clearAllOld) {
        Cursor cursor = context.getContentResolver().query(NotifierContentProvider.CONTENT_URI, new String[]{"event_id", "event_date"}, "event_date< ?", new String[]{String.valueOf(reminderDate)}, null);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    int eventId = cursor.getInt(cursor.getColumnIndex("event_id"));
                    // Notification ids equal event ids, so cancelling by event_id removes that
                    // event's notification.
                    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancel(eventId);
                }
            }
            cursor.close();
        }
        // Rows are deleted only after their notifications were cancelled, using the same cut-off
        // as the query.
        context.getContentResolver().delete(NotifierContentProvider.CONTENT_URI, "event_date < ?", new String[]{String.valueOf(reminderDate)});

        CalendarEvent nextEvent = event;
        // With clearAllOld the notification is shown silently before the duplicate check, so it
        // appears even if the method returns below; if the check passes, it is posted again under
        // the same id, replacing it.
        if (clearAllOld) {
            showReminderNotification(context, nextEvent.eventId, nextEvent.getDisplayTitle(), CalendarView.formatEventDate(context, nextEvent, Calendar.getInstance(), dateFormat), false, ResourceIds.reminderIcon);
        }
        Cursor eventCursor = context.getContentResolver().query(NotifierContentProvider.CONTENT_URI, new String[]{"event_id", "event_date", "reminder_date"}, "event_id=?", new String[]{String.valueOf(nextEvent.eventId)}, null);
        // No row yet means the event has not been reminded, so its id, start, this reminder date
        // and title are stored.
        if (eventCursor == null || eventCursor.getCount() == 0) {
            if (eventCursor != null) {
                eventCursor.close();
            }

            try {
                ContentValues values = new ContentValues();
                values.put("event_id", nextEvent.eventId);
                values.put("event_date", nextEvent.getStartMillis());
                values.put("reminder_date", reminderDate);
                values.put("message", nextEvent.getDisplayTitle());
                context.getContentResolver().insert(NotifierContentProvider.CONTENT_URI, values);
            } catch (SQLException e) {
                // A failed insert skips the notification, so no reminder goes out without a stored
                // row.
                return;
            }
        } else {
            eventCursor.moveToFirst();
            long remindDatePreviousReminder = eventCursor.getLong(eventCursor.getColumnIndex("reminder_date"));
            long eventDateInDB = eventCursor.getLong(eventCursor.getColumnIndex("event_date"));
            eventCursor.close();

            // Reminds again only when reminderDate is under a day past the stored event date and
            // at least a day after the last reminder. E.g. event_date day 10 00:00, reminder_date
            // day 8 09:00, reminderDate day 9 09:00: the first gap is -15 h and the second exactly
            // one day, so the row is updated; a call at day 9 10:00 then finds one hour since the
            // last reminder and returns.
            if (!(reminderDate - eventDateInDB >= AlarmManager.INTERVAL_DAY) && reminderDate - remindDatePreviousReminder >= AlarmManager.INTERVAL_DAY) {
                ContentValues values = new ContentValues();
                values.put("reminder_date", reminderDate);
                context.getContentResolver().update(NotifierContentProvider.CONTENT_URI, values, "event_id=?", new String[]{String.valueOf(nextEvent.eventId)});
            } else {
                return;
            }
        }

        // Zero shows the notification now; any other value is taken as an hour of today at which
        // an alarm broadcast carries the notification data instead.
        if (vibration == 0) {
            showReminderNotification(context, nextEvent.eventId, nextEvent.getDisplayTitle(), CalendarView.formatEventDate(context, nextEvent, Calendar.getInstance(), dateFormat), sound, ResourceIds.reminderIcon);
        } else {
            int nextEvent_eventId = nextEvent.eventId;
            String nextEvent_title = nextEvent.getDisplayTitle();
            String nextEvent_duration = CalendarView.formatEventDate(context, nextEvent, Calendar.getInstance(), dateFormat);

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.set(Calendar.AM_PM, Calendar.AM);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            // HOUR is set after HOUR_OF_DAY, so Calendar resolves the time from AM_PM plus HOUR: a
            // value of 7 gives 07:00:00.000 today; if that time has passed, the alarm fires
            // straight away.
            calendar.set(Calendar.HOUR, vibration);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            Intent intent = new Intent("de.meldaza.personalcalendar.REMIND_BIRTHDAY");
            intent.putExtra("id", nextEvent_eventId);
            intent.putExtra("title", nextEvent_title);
            intent.putExtra("duration", nextEvent_duration);
            intent.putExtra("sound", sound);
            intent.setPackage(context.getPackageName());
            // The event id is the request code, so each event has one pending birthday alarm and
            // FLAG_UPDATE_CURRENT refreshes its extras; FLAG_IMMUTABLE is required for pending
            // intents from API 31.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, nextEvent_eventId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // set is inexact from API 19, so the alarm may arrive somewhat late.
            manager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            new StringBuilder("startBirthdayBroadcastEvent(): set alarm to: ").append(calendar.getTimeInMillis());

        }
    }

    /**
     * Posts a notification under the event id with a cancel action whose broadcast carries that
     * id. The vibration pattern comes from the default_remindVibration preference: 1 vibrates once
     * for a second, 2 gives a longer repeated pattern, and any other value sets none.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @SuppressLint("NewApi")
    private static void showReminderNotification(Context context, int eventId, String title, String summary, boolean sound, int icon) {

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent cancelIntent = new Intent("de.meldaza.personalcalendar.REMINDER_DELETED");
        cancelIntent.putExtra("id", eventId);
        cancelIntent.setPackage(context.getPackageName());

        // Same request code as the event's alarm but a different action, so the two pending
        // intents do not replace each other.
        PendingIntent pendingCancelIntent = PendingIntent.getBroadcast(context, eventId, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Action closeAction;
        closeAction = new Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel, context.getString(android.R.string.cancel),
                pendingCancelIntent).build();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference is stored as a string, so a non-numeric value throws
        // NumberFormatException.
        int vibration = Integer.valueOf(prefs.getString("default_remindVibration", "0"));


        if (Build.VERSION.SDK_INT >= 17) {
            // The post time is hidden; the summary text carries the event's date or time instead.
            Notification.Builder builder = new Notification.Builder(context).setSmallIcon(icon).setContentTitle(title).setContentText(summary).setShowWhen(false).addAction(closeAction);

            if (sound) {
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }

            if (vibration == 1) {
                builder.setVibrate(new long[]{0, 1000, 500});
            } else if (vibration == 2) {
                builder.setVibrate(new long[]{0, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000});
            }
            if (Build.VERSION.SDK_INT >= 26) {
                // from API 26 a notification is only shown in a channel
                manager.createNotificationChannel(new NotificationChannel("reminders", context.getString(R.string.reminderChannel), NotificationManager.IMPORTANCE_DEFAULT));
                builder.setChannelId("reminders");
            }
            // Reusing the event id replaces any notification already shown for that event.
            manager.notify(eventId, builder.build());
        } else {
            NotificationCompat.Builder b = new NotificationCompat.Builder(context)
                    .a(icon)
                    .a(title)
                    .b(summary);
            b.l.deleteIntent = pendingCancelIntent;
            if (sound) {
                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                b.l.sound = soundUri;
                b.l.audioStreamType = -1;
            }

            if (vibration == 1) {
                b.setVibrate(new long[]{0, 1000, 500});
            } else if (vibration == 2) {
                b.setVibrate(new long[]{0, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000});
            }
            manager.notify(eventId, b.a());
        }
    }

    /**
     * Shows the notification carried in a birthday alarm's extras, then sets the event's stored
     * reminder_date to today's date at 00:00 UTC; scheduleReminder compares later reminder dates
     * against this value under its one-day rule.
     */
    public static void rescheduleBirthday(Context context, Bundle extras) {
        int eventId = extras.getInt("id");
        showReminderNotification(context, eventId, extras.getString("title"), extras.getString("duration"), extras.getBoolean("sound"), ResourceIds.reminderIcon);

        Calendar startDate = Calendar.getInstance();
        int offset = startDate.getTimeZone().getOffset(startDate.getTimeInMillis());
        startDate.set(Calendar.AM_PM, Calendar.AM);
        startDate.set(Calendar.HOUR_OF_DAY, 0); //24h format attribute
        startDate.set(Calendar.HOUR, 0);
        startDate.set(Calendar.MINUTE, 0);
        startDate.set(Calendar.SECOND, 0);
        startDate.set(Calendar.MILLISECOND, 0);
        ContentValues values = new ContentValues();
        // At UTC+2, local midnight is 22:00 UTC the day before; adding the 7,200,000 ms offset
        // gives 00:00 UTC of the local date.
        values.put("reminder_date", startDate.getTimeInMillis() + offset);
        context.getContentResolver().update(NotifierContentProvider.CONTENT_URI, values, "event_id=?", new String[]{String.valueOf(eventId)});
    }

    /**
     * Sets an alarm for each stored reminder of event instances in the next three days, returning
     * early when there are no reminders, calendars or instances; reminder is a count of hours
     * added only for all-day events.
     */
    public static void scheduleUpcomingAlarms(Context context, int reminder) {
        HashMap<Integer, ArrayList<GridCell>> reminderCells = CalendarStore.loadReminderMap(context);
        if (reminderCells.isEmpty()) {
            return;
        }
        TreeMap<Integer, ArrayList<CalendarEvent>> eventMap = CalendarStore.loadCalendarMap(context, false);
        if (eventMap == null || eventMap.isEmpty()) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        long startDate = calendar.getTimeInMillis();
        // 3 * INTERVAL_DAY is 259,200,000 ms, a window of three days from now.
        long endDate = startDate + 3 * AlarmManager.INTERVAL_DAY;
        TreeSet<CalendarEvent> events = CalendarStore.queryEventInstances(context, eventMap, startDate, endDate);
        if (events == null || events.isEmpty()) {
            return;
        }

        for (CalendarEvent event : events) {
            if (reminderCells.containsKey(event.eventId)) {
                ArrayList<GridCell> cells = reminderCells.get(event.eventId);
                for (GridCell cell : cells) {
                    // Only cells with the default span produce alarms.
                    if (cell.span != GridCell.defaultSpan) {
                        continue;
                    }
                    // The cell's column counts minutes before the start: 15 gives the start minus
                    // 900,000 ms.
                    long reminderDate = event.getStartMillis() - cell.column * 60 * 1000;
                    String summary;
                    if (event.allDay) {
                        // The date is formatted in UTC, matching a start held at UTC midnight;
                        // e.g. at UTC+1 with reminder 9 and column 0, 00:00 UTC plus 9 h minus 1 h
                        // is 08:00 UTC, which is 09:00 local.
                        int timeOffset = calendar.getTimeZone().getOffset(event.getStartMillis());
                        reminderDate += reminder * AlarmManager.INTERVAL_HOUR - timeOffset;
                        java.text.DateFormat dateFormat = DateFormat.getDateFormat(context);
                        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        summary = dateFormat.format(event.getStartCalendar().getTime());
                    } else {
                        summary = timeFormat.format(event.getStartCalendar().getTime()) + "-" + timeFormat.format(event.getEndCalendar().getTime());
                    }
                    // Reminder times already past get no alarm.
                    if (reminderDate > startDate) {
                        int eventId = event.eventId;
                        String title = event.getDisplayTitle();
                        Intent intent = new Intent("de.meldaza.personalcalendar.REMIND_EVENT");
                        intent.putExtra("id", eventId);
                        intent.putExtra("title", title);
                        intent.putExtra("duration", summary);
                        intent.putExtra("sound", true);
                        intent.setPackage(context.getPackageName());
                        // one alarm per reminder: the reminder row is the request code
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, cell.row, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        // An equal pending intent replaces the earlier alarm, so running this
                        // method again does not duplicate alarms.
                        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        manager.set(AlarmManager.RTC_WAKEUP, reminderDate, pendingIntent);
                    }
                }
            }
        }
    }

    /**
     * Shows an event alarm's notification only while event reminders are enabled; sound follows
     * its own preference, not the alarm's sound extra.
     */
    public static void showEventReminder(Context context, Bundle extras) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean remindEvents = prefs.getBoolean("default_remindEvents", false);
        boolean sound = prefs.getBoolean("default_remindPlayEventReminderSound", false);

        if (remindEvents) {
            showReminderNotification(context, extras.getInt("id"), extras.getString("title"), extras.getString("duration"), sound, ResourceIds.eventIcon);
        }
    }

    /**
     * Removes the notification whose id the broadcast carries and shows a long toast.
     */
    public static void dismissNotification(Context context, Bundle extras) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(extras.getInt("id"));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int vibration = Integer.valueOf(prefs.getString("default_remindVibration", "0"));

        if (vibration != 0) {
            context.getSystemService(Context.VIBRATOR_SERVICE);
        }

        Toast.makeText(context, "delete Notification", Toast.LENGTH_LONG).show();
    }
}
