/*
 * Static test helpers over Android's CalendarContract and over View drawing. localCalendar makes
 * sure the provider from CalendarProviderStandIn is registered and inserts a calendar. event
 * inserts one event into that calendar. drawnTexts renders a view offscreen while logging each
 * string it draws. localCalendar comes first, since it registers the provider and event needs the
 * calendar id it returns. The class keeps no state.
 */
package de.meldaza.personalcalendar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;

import com.android.providers.calendar.CalendarProviderStandIn;

/** Calendars and events in the calendar provider stand-in, and what a view draws. */
public final class AppFixture {

    /**
     * Private constructor, so the class is used only through its static helpers.
     */
    private AppFixture() {
    }

    /** registers the stand-in and returns the id of a new local calendar named name */
    public static long localCalendar(Context context, String name) {
        // Registers the provider only when no client for its authority exists yet, so repeated
        // calls within one test do not register it twice.
        if (context.getContentResolver().acquireContentProviderClient(CalendarProviderStandIn.AUTHORITY) == null) {
            CalendarProviderStandIn.register(context);
        }
        // CalendarContract requires callers that insert calendars to pass these sync-adapter query
        // parameters, with the account name and the local account type.
        Uri uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, name)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                .build();
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, name);
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        values.put(CalendarContract.Calendars.NAME, name);
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
        values.put(CalendarContract.Calendars.CALENDAR_COLOR, 0xFF3366CC);
        values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        values.put(CalendarContract.Calendars.OWNER_ACCOUNT, name);
        values.put(CalendarContract.Calendars.VISIBLE, 1);
        values.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        values.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
        // The new row's id is the last path segment of the URI that insert returns.
        return ContentUris.parseId(context.getContentResolver().insert(uri, values));
    }

    /** inserts an event; rrule may be null */
    public static long event(Context context, long calendarId, String title, long start, long end,
            boolean allDay, String rrule) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DTSTART, start);
        values.put(CalendarContract.Events.ALL_DAY, allDay ? 1 : 0);
        // All-day events are stored in UTC; timed events use the JVM default zone.
        values.put(CalendarContract.Events.EVENT_TIMEZONE, allDay ? "UTC" : TimeZone.getDefault().getID());
        // A recurring event takes DURATION instead of DTEND, counted in whole minutes. A start of
        // 0 and an end of 3600000 give "PT60M", and any leftover seconds are dropped by the
        // integer division.
        if (rrule != null) {
            values.put(CalendarContract.Events.RRULE, rrule);
            values.put(CalendarContract.Events.DURATION, "PT" + (end - start) / 60000 + "M");
        } else {
            values.put(CalendarContract.Events.DTEND, end);
        }
        return ContentUris.parseId(context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values));
    }

    /**
     * Lays view out at width x height, draws it into a bitmap while recording the texts it draws,
     * writes the bitmap as PNG to png (when not null) and returns the texts.
     */
    public static List<String> drawnTexts(View view, int width, int height, File png) throws IOException {
        // EXACTLY specs force the given pixel size whatever the view asks for, and layout then
        // places the view at the origin.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final List<String> texts = new ArrayList<String>();
        // A Canvas subclass that records each string before drawing it. It covers the String,
        // String range, CharSequence range and char array overloads, so texts keeps the draw
        // order.
        Canvas canvas = new Canvas(bitmap) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
                super.drawText(text, x, y, paint);
            }

            @Override
            public void drawText(String text, int start, int end, float x, float y, Paint paint) {
                // Only the slice from start to end is drawn, so only that slice is recorded.
                texts.add(text.substring(start, end));
                super.drawText(text, start, end, x, y, paint);
            }

            @Override
            public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
                texts.add(text.subSequence(start, end).toString());
                super.drawText(text, start, end, x, y, paint);
            }

            @Override
            public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
                texts.add(new String(text, index, count));
                super.drawText(text, index, count, x, y, paint);
            }
        };
        view.draw(canvas);
        if (png != null) {
            // Creates any missing parent directories before the stream opens the file.
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        return texts;
    }
}
