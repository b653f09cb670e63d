/*
 * Imports calendar events from delimited text files on external storage, and creates and deletes
 * local calendars and an app image folder. writeTemplateFile writes a semicolon-separated template
 * with a header row and one sample row. importTemplate reads that same file back, tries each row's
 * date and time against a list of patterns, builds a CalendarEvent and passes it to saveEventNow.
 * importCsvFile does the same for a shorter date;title;description layout and turns every row into
 * a one-day all-day event. Both importers read shared state: selectedCalendarIndex and, for rows
 * with a category, the static categories map and the instance context. The calendar helpers use
 * CalendarContract on API 14 and newer and a raw provider URI on older devices.
 */
package unnamed;
import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.TreeMap;

public class CalendarStore {

    public static boolean loaded;
    /**
     * Category names already known to the app. It stays null until assigned elsewhere, and
     * importTemplate calls containsKey on it for any row with a category, so it must be filled
     * before such a row is imported.
     */
    public static HashMap categories = null;
    public static ArrayList pendingEvents = new ArrayList();
    /**
     * Index passed to getCalendar by both importers; every imported event goes to that calendar.
     * It starts at -1, and the result's color is read at once, so it has to point at a real
     * calendar before an import runs.
     */
    public static int selectedCalendarIndex = -1;
    public static boolean eventsLoaded = false;
    public static boolean ready;
    public static boolean expandContacts;

    /**
     * Passed to saveCategory by importTemplate when a row brings a new category, so it must be set
     * before templates with categories are imported.
     */
    public Context context;

    TreeMap<Long,CalendarEvent> eventsByStart = new TreeMap<Long,CalendarEvent>();
    TreeMap<Long,CalendarEvent> endEvents = new TreeMap<Long,CalendarEvent>();
    TreeMap<Long,CalendarEvent> recurringEvents = new TreeMap<Long,CalendarEvent>();

    public HashMap eventMap = new HashMap();
    public boolean modified = false;

    //Write empty template file
    public static void writeTemplateFile() {
        // The template sits at the root of external storage under a fixed name, and importTemplate
        // reads from the same path, so the two names have to stay in step.
        File file = new File(Environment.getExternalStorageDirectory().getPath() + "/PCEventsTemplate.csv");

        OutputStream fOut = null;

        try {
            // Opening with append set to false replaces any existing template, including rows the
            // user has already filled in.
            fOut = new BufferedOutputStream(new FileOutputStream(file, false));
            // The header lists eight columns in the order importTemplate expects them: start date,
            // start time, end date, end time, title, description, location and category.
            fOut.write("start_date;start_time;end_date;end_time;title;description;location;category".concat("\n").getBytes());
            // A single sample row in the first date pattern the importer tries, showing the
            // expected day.month.year and hour:minute layout.
            fOut.write("15.07.2013;14:00;17.07.2013;09:00;Example event;can be deleted;here;;".concat("\n").getBytes());
            fOut.close();
        } catch (FileNotFoundException e) {

        } catch (IOException e) {

        }
    }

    public final int importTemplate() {
        int count = 0;
        String all = "";
        String main = "";

        TreeMap[] lists = new TreeMap[]{eventsByStart, recurringEvents, endEvents};

        boolean successfullyRead = true;

        // The same path writeTemplateFile writes to, so importing without editing the template
        // brings in only the sample row.
        File file = new File(Environment.getExternalStorageDirectory().getPath() + "/PCEventsTemplate.csv");

        StringBuffer sb = new StringBuffer("");
        InputStreamReader isr = null;

        try {
            // The file is decoded as UTF-8 and copied one char at a time into sb, so the whole
            // text is held in memory before any parsing starts.
            isr = new InputStreamReader(new FileInputStream(file), "UTF-8");
            int character = 0;
            while ((character = isr.read()) != -1) {
                sb.append((char)character);
            }
        } catch (FileNotFoundException e) {
            successfullyRead = false;
        } catch (IOException e) {
            successfullyRead = false;
        } finally {
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException e) {
                    successfullyRead = false;
                }
            }
        }

        // Start date and start time are joined with no separator before parsing, so each pattern
        // runs the date straight into the hour. In "dd.MM.yyyyHH:mm" the year and hour fields
        // touch, so the year takes exactly four digits and the next two digits are the hour. The
        // patterns are tried in order and the first that parses wins, which puts day-first dotted
        // forms ahead of the month-first slash forms at the end.
        String[] formats = {"dd.MM.yyyyHH:mm", "d.MM.yyyyHH:mm", "dd.M.yyyyHH:mm", "d.M.yyyyHH:mm", "dd.MM.yyHH:mm",
                "d.MM.yyHH:mm", "dd.M.yyHH:mm", "d.M.yyHH:mm", "dd.MM.yyyyHH", "d.MM.yyyyHH", "dd.M.yyyyHH",
                "d.M.yyyyHH", "dd.MM.yyHH", "d.MM.yyHH", "dd.M.yyHH", "d.M.yyHH", "MM/dd/yyHH:mm:ss", "MM/dd/yyHH:mm",
                "MM/dd/yyyyHH:mm:ss", "MM/dd/yyyyHH:mm"};
        // Used only for all-day rows, where the time is empty and the joined text is the date
        // alone; the loops below stop after these eight entries.
        String[] formatsWithoutTime = {"dd.MM.yyyy", "d.MM.yyyy", "dd.M.yyyy", "d.M.yyyy", "dd.MM.yy", "d.MM.yy", "dd.M.yy", "d.M.yy"};

        if(successfullyRead) {
            all = sb.toString();
            // Drops everything up to and including the first newline, which is the header row.
            // With no newline at all, indexOf gives -1 and the whole text is kept.
            all = all.substring(all.indexOf('\n') + 1);
            // Splits off the first data row into all and keeps every later row in main; main is
            // consumed one line at a time at the end of each pass.
            int nlIndex = all.indexOf('\n');
            main = all.substring(nlIndex + 1);
            all = all.substring(0, nlIndex);

            // Date-only rows are parsed and stored in UTC so an all-day event keeps its calendar
            // day whatever the device time zone is.
            TimeZone gmt = TimeZone.getTimeZone("UTC");

            // The loop runs while the current row has more than six characters, so a blank or very
            // short line ends the import and any rows after it are not read.
            while(all.length() > 6) {
                // Each field ends at the next semicolon; only when the rest of the row has no
                // semicolon is a tab (char 9) used instead, so tab-separated files are also read.
                int nextColonIndex = all.indexOf(';');
                if(nextColonIndex < 0)
                    nextColonIndex = all.indexOf((char)9);

                String startDate = "";
                String startTime = "";
                String endDate = "";
                String endTime = "";
                String title = "";
                String description = "";
                String location = "";
                String category = "";

                // The fields are read strictly in column order, each cut off the front of all; a
                // row is imported only if the first six separators are all found.
                if (nextColonIndex >= 0) {
                    startDate = all.substring(0, nextColonIndex);
                    all = all.substring(nextColonIndex + 1);

                    nextColonIndex = all.indexOf(';');
                    if(nextColonIndex < 0)
                        nextColonIndex = all.indexOf((char)9);
                    if (nextColonIndex >= 0) {
                        startTime = all.substring(0, nextColonIndex);
                        all = all.substring(nextColonIndex + 1);

                        nextColonIndex = all.indexOf(';');
                        if(nextColonIndex < 0)
                            nextColonIndex = all.indexOf((char)9);
                        if (nextColonIndex >= 0) {
                            endDate = all.substring(0, nextColonIndex);
                            all = all.substring(nextColonIndex + 1);

                            nextColonIndex = all.indexOf(';');
                            if(nextColonIndex < 0)
                                nextColonIndex = all.indexOf((char)9);
                            if (nextColonIndex >= 0) {
                                endTime = all.substring(0, nextColonIndex);
                                all = all.substring(nextColonIndex + 1);

                                nextColonIndex = all.indexOf(';');
                                if(nextColonIndex < 0)
                                    nextColonIndex = all.indexOf((char)9);
                                if (nextColonIndex >= 0) {
                                    title = all.substring(0, nextColonIndex);
                                    all = all.substring(nextColonIndex + 1);

                                    nextColonIndex = all.indexOf(';');
                                    if(nextColonIndex < 0)
                                        nextColonIndex = all.indexOf((char)9);
                                    if (nextColonIndex >= 0) {
                                        description = all.substring(0, nextColonIndex);
                                        all = all.substring(nextColonIndex + 1);

                                        nextColonIndex = all.indexOf(';');
                                        if(nextColonIndex < 0)
                                            nextColonIndex = all.indexOf((char)9);
                                        // Location is the last field that can close the row, so a
                                        // carriage return (char 13) also ends it, and a row
                                        // without a category column keeps its whole remainder as
                                        // the location.
                                        if(nextColonIndex < 0)
                                            nextColonIndex = all.indexOf((char)13);

                                        if (nextColonIndex >= 0) {
                                            location = all.substring(0, nextColonIndex);
                                        } else {
                                            location = all;
                                        }

                                        String rest;

                                        if (nextColonIndex >= 0) {
                                            rest = all.substring(nextColonIndex + 1);
                                        } else
                                            rest = "";

                                        // Whatever follows the location, cut at the first carriage
                                        // return or newline, is the category; this strips the CR
                                        // left by files with Windows line endings.
                                        nextColonIndex = rest.indexOf((char)13);
                                        if(nextColonIndex < 0)
                                            nextColonIndex = rest.indexOf('\n');
                                        if(nextColonIndex >= 0)
                                            rest = rest.substring(0, nextColonIndex);
                                        category = rest;

                                        // Split the next line off the remaining text
                                        nextColonIndex = main.indexOf('\n');

                                        if (nextColonIndex >= 0) {
                                            all = main.substring(0, nextColonIndex);
                                            if(nextColonIndex < main.length() -1) {
                                                main = main.substring(nextColonIndex + 1);
                                            } else {
                                                main = "";
                                            }
                                        } else {
                                            all = main;
                                            main = "";
                                        }

                                        //Check if parameters are valid and write values

                                        CalendarEvent event = new CalendarEvent();

                                        event.title = title;

                                        // An empty start time marks the row as an all-day event.
                                        boolean isZeroTime = startTime.equals("");

                                        // A start and end time of exactly midnight, with or
                                        // without seconds, also counts as all day. The times are
                                        // cleared so the date-only patterns below can parse the
                                        // bare dates.
                                        if((startTime.equals("00:00") && endTime.equals("00:00")) || (startTime.equals("00:00:00") && endTime.equals("00:00:00"))) {
                                            startTime = "";
                                            endTime = "";
                                            isZeroTime = true;
                                        }

                                        long startTimeM = 0;

                                        SimpleDateFormat formatter;

                                        // Timed rows are read in the device's default zone, so
                                        // "14:00" means 14:00 local time where the import runs;
                                        // all-day rows switch to UTC.
                                        TimeZone timeZone = TimeZone.getDefault();

                                        if(isZeroTime) {
                                            timeZone = gmt;
                                        }

                                        boolean success = false;
                                        int testIndex = 0;

                                        // The bound matches the length of whichever pattern array
                                        // is in use: 8 date-only patterns or 20 date-and-time
                                        // patterns. A ParseException just moves on to the next
                                        // pattern. If none match, success stays false and the row
                                        // is skipped without being counted.
                                        while(!success && testIndex < (isZeroTime ? 8 : 20)) {
                                            try {
                                                formatter = new SimpleDateFormat(isZeroTime ? formatsWithoutTime[testIndex] : formats[testIndex]);
                                                formatter.setTimeZone(timeZone);
                                                Date startDateObj = formatter.parse(startDate + startTime);
                                                startTimeM = startDateObj.getTime();
                                                success = true;
                                            } catch (ParseException e) {
                                            }
                                            testIndex++;
                                        }

                                        if(success) {
                                            // The zone is set before the millis so the field
                                            // resets below work on UTC fields. That pins the start
                                            // to UTC midnight of the parsed day, and a date-only
                                            // parse already lands there.
                                            if(isZeroTime) {
                                                event.getStartCalendar().setTimeZone(timeZone);
                                                event.getStartCalendar().setTimeInMillis(startTimeM);
                                                event.getStartCalendar().set(Calendar.AM_PM, 0);
                                                event.getStartCalendar().set(Calendar.HOUR, 0);
                                                event.getStartCalendar().set(Calendar.HOUR_OF_DAY, 0);
                                                event.getStartCalendar().set(Calendar.MINUTE, 0);
                                                event.getStartCalendar().set(Calendar.SECOND, 0);
                                                event.getStartCalendar().set(Calendar.MILLISECOND, 0);
                                            } else {
                                                event.getStartCalendar().setTimeZone(timeZone);
                                                event.getStartCalendar().setTimeInMillis(startTimeM);
                                            }

                                            event.allDay = isZeroTime;
                                            // Read back from the calendar rather than taken from
                                            // startTimeM, so any midnight reset is included.
                                            event.startMillis = event.getStartCalendar().getTimeInMillis();
                                            event.originalStart = event.startMillis;

                                            // A missing end date or end time falls back to the
                                            // start value, so a row with only a start gives an
                                            // event that ends when it starts.
                                            String finalEndDate = endDate.length() == 0 ? startDate : endDate;
                                            String finalEndTime = endTime.length() == 0 ? startTime : endTime;

                                            long endTimeM = 0;

                                            success = false;
                                            testIndex = 0;

                                            while(!success && testIndex < (isZeroTime ? 8 : 20)) {
                                                try {
                                                    formatter = new SimpleDateFormat(isZeroTime ? formatsWithoutTime[testIndex] : formats[testIndex]);
                                                    formatter.setTimeZone(timeZone);
                                                    Date endDateObj = formatter.parse(finalEndDate + finalEndTime);
                                                    endTimeM = endDateObj.getTime();
                                                    success = true;
                                                } catch (ParseException e) {
                                                }
                                                testIndex++;
                                            }

                                            // The end is parsed with the same zone and pattern
                                            // list as the start; if it fails, the event is dropped
                                            // even though the start parsed.
                                            if(success) {
                                                if(isZeroTime) {
                                                    event.getEndCalendar().setTimeZone(timeZone);
                                                    event.getEndCalendar().setTimeInMillis(endTimeM);
                                                    event.getEndCalendar().set(Calendar.AM_PM, 0);
                                                    event.getEndCalendar().set(Calendar.HOUR, 0);
                                                    event.getEndCalendar().set(Calendar.HOUR_OF_DAY, 0);
                                                    event.getEndCalendar().set(Calendar.MINUTE, 0);
                                                    event.getEndCalendar().set(Calendar.SECOND, 0);
                                                    event.getEndCalendar().set(Calendar.MILLISECOND, 0);
                                                } else {
                                                    event.getEndCalendar().setTimeZone(timeZone);
                                                    event.getEndCalendar().setTimeInMillis(endTimeM);
                                                }

                                                event.endMillis = event.getEndCalendar().getTimeInMillis();
                                                event.originalEnd = event.endMillis;

                                                // Stores "UTC" for all-day events and the device
                                                // zone's ID for timed ones, the same zone the dates
                                                // were parsed in.
                                                event.setTimeZoneId(timeZone.getID());
                                                event.setDescription(description);
                                                event.setLocation(location);
                                                event.duration = endTimeM == 0 ? CalendarEvent.toIcalDuration(startTimeM, endTimeM, false) : "";
                                                // The event takes the chosen calendar and copies its
                                                // color.
                                                event.calendar = getCalendar(selectedCalendarIndex);
                                                event.calendarColor = event.calendar.color;

                                                // A category not yet in categories is saved first
                                                // with dark gray as its color, then used as the
                                                // event's color key.
                                                if(category != null && category.length() > 0) {
                                                    if(category == null || !categories.containsKey(category))
                                                        saveCategory(context, category, Color.DKGRAY, false, false);
                                                    event.setColorKey(category);
                                                }

                                                // Each event is saved as soon as it is built, and
                                                // count counts only rows that reached this point.
                                                saveEventNow(event);

                                                count++;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        if (isr != null) {
            try {
                isr.close();
            } catch (IOException e) {
            }
        }
        return count;
    }

    /**
     * Reads a three-column file of date, title and description, one row per line after a header
     * row, and saves each row with a parsable date as an all-day event. Returns the number of
     * events saved.
     */
    public final int importCsvFile(File file) {
        int count = 0;
        String all = "";

        TreeMap[] lists = new TreeMap[]{eventsByStart, recurringEvents, endEvents};

        boolean successfullyRead = true;
        StringBuffer sb = new StringBuffer("");
        InputStreamReader isr = null;

        try {
            isr = new InputStreamReader(new FileInputStream(file), "UTF-8");
            int character = 0;
            while ((character = isr.read()) != -1) {
                sb.append((char)character);
            }
        } catch (FileNotFoundException e) {
            // A missing file leaves successfullyRead false, so nothing is parsed and 0 is
            // returned.
            e.printStackTrace();
            successfullyRead = false;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    successfullyRead = false;
                }
            }
        }

        String[] formats = {"dd.MM.yyyyHH:mm", "d.MM.yyyyHH:mm", "dd.M.yyyyHH:mm", "d.M.yyyyHH:mm", "dd.MM.yyHH:mm",
                "d.MM.yyHH:mm", "dd.M.yyHH:mm", "d.M.yyHH:mm", "dd.MM.yyyyHH", "d.MM.yyyyHH", "dd.M.yyyyHH",
                "d.M.yyyyHH", "dd.MM.yyHH", "d.MM.yyHH", "dd.M.yyHH", "d.M.yyHH"};
        // Only these eight date-only patterns are used by this importer, since every row is
        // treated as a plain date.
        String[] formatsWithoutTime = {"dd.MM.yyyy", "d.MM.yyyy", "dd.M.yyyy", "d.M.yyyy", "dd.MM.yy", "d.MM.yy", "dd.M.yy",
                "d.M.yy"};

        if(successfullyRead) {
            all = sb.toString();
            // Skips the header row, up to and including the first newline.
            all = all.substring(all.indexOf('\n') + 1);

            while(all.length() > 0) {
                // Each field separator is looked for as a semicolon, then a tab (char 9), then a
                // comma, and the first kind found anywhere in the remaining text is used.
                int nextColonIndex = all.indexOf(';');
                if(nextColonIndex < 0)
                    nextColonIndex = all.indexOf((char)9);
                if(nextColonIndex < 0)
                    nextColonIndex = all.indexOf(',');

                String title = "";
                String description = "";

                if (nextColonIndex >= 0) {
                    String startDate  = all.substring(0, nextColonIndex);
                    all = all.substring(nextColonIndex + 1);

                    nextColonIndex = all.indexOf(';');
                    if(nextColonIndex < 0)
                        nextColonIndex = all.indexOf((char)9);
                    if(nextColonIndex < 0)
                        nextColonIndex = all.indexOf(',');

                    if (nextColonIndex >= 0) {
                        title = all.substring(0, nextColonIndex);
                        all = all.substring(nextColonIndex + 1);

                        // The description runs to the end of the line; only if no newline is left
                        // do a tab or a comma end it instead.
                        nextColonIndex = all.indexOf('\n');
                        if(nextColonIndex < 0)
                            nextColonIndex = all.indexOf((char)9);
                        if(nextColonIndex < 0)
                            nextColonIndex = all.indexOf(',');

                        if (nextColonIndex >= 0) {
                            description = all.substring(0, nextColonIndex);
                            all = all.substring(nextColonIndex + 1);

                            //Check if parameters are valid and write values

                            CalendarEvent event = new CalendarEvent();

                            event.title = title;

                            // Rows in this layout have no time column, so every event is all day
                            // and is parsed in UTC.
                            boolean isZeroTime = true;

                            long startTimeM = 0;

                            SimpleDateFormat formatter;

                            TimeZone timeZone = TimeZone.getTimeZone("UTC");

                            boolean success = false;
                            int testIndex = 0;

                            // Tries the eight date-only patterns in order on the first column; a
                            // row whose date matches none of them is skipped and not counted.
                            while(!success && testIndex < 8) {
                                try {
                                    formatter = new SimpleDateFormat(formatsWithoutTime[testIndex]);
                                    formatter.setTimeZone(timeZone);
                                    Date startDateObj = formatter.parse(startDate);
                                    startTimeM = startDateObj.getTime();
                                    success = true;
                                } catch (ParseException e) {
                                }
                                testIndex++;
                            }

                            if(success) {

                                // As in importTemplate, the zone is set before the millis so the
                                // field resets hold the start at UTC midnight.
                                event.getStartCalendar().setTimeZone(timeZone);
                                event.getStartCalendar().setTimeInMillis(startTimeM);
                                event.getStartCalendar().set(Calendar.AM_PM, 0);
                                event.getStartCalendar().set(Calendar.HOUR, 0);
                                event.getStartCalendar().set(Calendar.HOUR_OF_DAY, 0);
                                event.getStartCalendar().set(Calendar.MINUTE, 0);
                                event.getStartCalendar().set(Calendar.SECOND, 0);
                                event.getStartCalendar().set(Calendar.MILLISECOND, 0);

                                event.allDay = isZeroTime;
                                event.startMillis = event.getStartCalendar().getTimeInMillis();
                                event.originalStart = event.startMillis;

                                // Every event spans exactly one day: 24 * 60 * 60 * 1000 =
                                // 86,400,000 ms, so a start at UTC midnight ends at UTC midnight
                                // of the next day. The product still fits in an int.
                                long endTimeM = startTimeM + 24 * 60 * 60 * 1000;

                                event.getEndCalendar().setTimeZone(timeZone);
                                event.getEndCalendar().setTimeInMillis(endTimeM);
                                event.getEndCalendar().set(Calendar.AM_PM, 0);
                                event.getEndCalendar().set(Calendar.HOUR, 0);
                                event.getEndCalendar().set(Calendar.HOUR_OF_DAY, 0);
                                event.getEndCalendar().set(Calendar.MINUTE, 0);
                                event.getEndCalendar().set(Calendar.SECOND, 0);
                                event.getEndCalendar().set(Calendar.MILLISECOND, 0);

                                event.endMillis = event.getEndCalendar().getTimeInMillis();
                                event.originalEnd = event.endMillis;

                                event.setTimeZoneId(timeZone.getID());
                                event.setDescription(description);
                                event.duration = endTimeM == 0 ? CalendarEvent.toIcalDuration(startTimeM, endTimeM, false) : "";
                                // The calendar returned for selectedCalendarIndex is used
                                // directly, just as in importTemplate.
                                event.calendar = getCalendar(selectedCalendarIndex);
                                event.calendarColor = event.calendar.color;

                                saveEventNow(event);

                                count++;
                            }
                        }
                    }
                }
            }
        }
        if (isr != null) {
            try {
                isr.close();
            } catch (IOException e) {
            }
        }
        return count;
    }

    /**
     * Copies every .png or .jpg file in the list (extension checked without regard to case) into
     * an "image" folder under the app's data directory, keeping each file name. Directories and
     * other extensions are passed over.
     */
    public static int copyImages(Context context, ArrayList<String> files) {
        int imageCount = 0;

        File imageFolder = new File(context.getApplicationInfo().dataDir + "/image/");

        // mkdir creates only this last folder level; the data directory above it already exists
        // for an installed app.
        if(!imageFolder.exists())
            imageFolder.mkdir();

        for (int i = 0; i < files.size(); i++) {
            File file = new File(files.get(i));
            if(!file.isDirectory() && (file.getName().toLowerCase().endsWith(".png") || file.getName().toLowerCase().endsWith(".jpg"))) {
                // A source file with the same name as an existing copy overwrites it, since
                // FileOutputStream is opened without append.
                File newFile = new File(context.getApplicationInfo().dataDir + "/image/" + file.getName());
                FileInputStream fis = null;
                FileOutputStream fos = null;
                FileChannel src = null;
                FileChannel dst = null;

                try {
                    fis = new FileInputStream(file);
                    fos = new FileOutputStream(newFile);

                    src = fis.getChannel();
                    dst = fos.getChannel();

                    // The whole file is copied in one channel-to-channel transfer from position 0
                    // to its size.
                    src.transferTo(0, src.size(), dst);

                    fis.close();
                    fos.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The counter goes up after the try block, so a file whose copy threw an
                // IOException is still counted.
                imageCount++;
            }
        }
        return imageCount;
    }

    /**
     * Removes the image folder that copyImages fills, together with everything in it; a failure is
     * only printed.
     */
    public static void deleteImageFolder(Context context) {
        File imageFolder = new File(context.getApplicationInfo().dataDir + "/image/");

        try {
            FileUtils.deleteRecursively(imageFolder);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a local, synced and visible calendar with the given name, time zone and color, and
     * returns the new calendar's ID, or -1 on failure.
     */
    public static int createLocalCalendar(Context context, String name, String timezone, int color) {
        int outID = -1;

        // CalendarContract exists from API 14 on; older devices get the raw provider URI and their
        // own column names below.
        if(Build.VERSION.SDK_INT >= 14) {
            outID = insertLocalCalendar(context, name, timezone, color);
        } else {
            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("displayName", name);
            values.put("_sync_account", "Local calendar");
            values.put("_sync_account_type", "LOCAL");
            values.put("selected", 1);
            values.put("sync_events", 1);
            values.put("color", color);
            values.put("ownerAccount", "phone");
            values.put("access_level", 700);
            values.put("timezone", timezone);
            values.put("organizerCanRespond", 1);

            // The new row's URI ends in its ID, so for a URI ending in "/calendars/7" the last
            // path segment parses to 7.
            Uri uri = Uri.parse(CalendarStore.getCalendarUri() + "/calendars");
            Uri res = context.getContentResolver().insert(uri, values);
            outID = Integer.valueOf(res.getLastPathSegment());
        }

        return outID;
    }

    @TargetApi(14)
    private static int insertLocalCalendar(Context context, String name, String timezone, int color) {
        int outID = -1;

        ContentValues values = new ContentValues();
        values.put(Calendars.NAME, name);
        values.put(Calendars.CALENDAR_DISPLAY_NAME, name);
        values.put(Calendars.ACCOUNT_NAME, "Local calendar");
        values.put(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        values.put(Calendars.VISIBLE, 1);
        values.put(Calendars.SYNC_EVENTS, 1);
        values.put(Calendars.CALENDAR_COLOR, color);
        values.put(Calendars.OWNER_ACCOUNT, "phone");
        values.put(Calendars.CALENDAR_ACCESS_LEVEL, 700);
        values.put(Calendars.CALENDAR_TIME_ZONE, timezone);
        values.put(Calendars.CAN_ORGANIZER_RESPOND, 1);
        // Marks the new row as dirty, that is, as holding local changes not yet synced.
        values.put(Calendars.DIRTY, 1);

        try {
            Uri uri = context.getContentResolver().insert(asSyncAdapter(CalendarContract.Calendars.CONTENT_URI, "Local calendar", CalendarContract.ACCOUNT_TYPE_LOCAL), values);
            outID = Integer.valueOf(uri.getLastPathSegment());
        } catch (Exception e) {
            try {
                values.remove(Calendars.ACCOUNT_NAME);
                values.put(Calendars.ACCOUNT_NAME, "Local_calendar");

                Uri uri = context.getContentResolver().insert(asSyncAdapter(CalendarContract.Calendars.CONTENT_URI, "Local_calendar", CalendarContract.ACCOUNT_TYPE_LOCAL), values);
                outID = Integer.valueOf(uri.getLastPathSegment());
            } catch (Exception e2) {
                // When both inserts fail, a long Toast tells the user and -1 is returned; Toast
                // needs a thread with a Looper, which in practice means the UI thread.
                Toast.makeText(context, "Creating local calendar failed on this device", Toast.LENGTH_LONG).show();
                outID = -1;
            }
        }

        return outID;
    }


    /**
     * Deletes the calendar row with account.calendarId, using the CalendarContract URI on API 14
     * and newer and the older provider URI before that.
     */
    public static void deleteLocalCalendar(Context context, CalendarAccount account) {
        if (Build.VERSION.SDK_INT >= 14) {
            Uri uri = ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, account.calendarId);

            // The delete goes through the URI asSyncAdapter builds for the "Local calendar" name
            // and the local account type, the same account name the first insert attempt uses.
            uri = asSyncAdapter(uri, "Local calendar", CalendarContract.ACCOUNT_TYPE_LOCAL);
            context.getContentResolver().delete(uri, null, null);
        } else {
            Uri uri = ContentUris.withAppendedId(Uri.parse(CalendarStore.getCalendarUri() + "/calendars"), account.calendarId);
            context.getContentResolver().delete(uri, null, null);
        }
    }


}
