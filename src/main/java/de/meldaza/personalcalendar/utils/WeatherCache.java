/*
 * Fetches weather JSON text over HTTP from the configured server and caches forecast responses as
 * files in the app's private log directory. fetchForecast, when allowPreviousFiles is set, returns
 * the cached file while the timestamp saved in default shared preferences is younger than two
 * hours (forecast) or three hours (daily); otherwise it builds the request URL, reads the body,
 * and on success writes the file and records the time. loadForecast and loadDailyForecast read
 * those files with no age check, getMinutesSinceUpdate reports their age from the same timestamps,
 * and fetchCityData runs an uncached city search.
 */
package de.meldaza.personalcalendar.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;

public class WeatherCache {

    // Base address of the weather service; the "weatherServer" setting replaces it
    private static String serviceUrl = "https://api.openweathermap.org";
    /**
     * Each path ends in q= so the URL-encoded city follows directly and further parameters start
     * with an ampersand.
     */
    private static String forecastUrl = "/data/2.5/forecast?mode=json&q=";
    private static String dailyForecastUrl = "/data/2.5/forecast/daily?mode=json&q=";
    private static String cityFindUrl = "/data/2.5/find?mode=json&q=";

    private final static String TAG = WeatherCache.class.getSimpleName();

    public static String fetchCityData(Context context, String city, String language, String tempUnits) {
        HttpURLConnection conn = null;
        InputStream is = null;
        try {
            // URLEncoder turns a city such as New York into New+York, so spaces and commas cannot
            // break the query.
            String urlString = serviceUrl(context) + cityFindUrl + URLEncoder.encode(city, "utf-8");
            if (language != null)
                urlString += "&lang=" + language;
            if (tempUnits != null)
                urlString += "&units=" + tempUnits;
            urlString += "&APPID=YOUR_OPENWEATHERMAP_API_KEY";
            URL url = new URL(urlString);
            conn = (HttpURLConnection)url.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();
            // For error statuses HttpURLConnection.getInputStream throws IOException, which ends
            // in the null return below.
            conn.getResponseCode();
            StringBuffer sb_buf = new StringBuffer();
            is = conn.getInputStream();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(is, "utf-8"));
            String inputLine = "";
            while ((inputLine = reader.readLine()) != null) {
                // Lines are rejoined with CRLF, so the result uses CRLF endings whatever line
                // endings the server sent.
                sb_buf.append(inputLine + "\r\n");
            }
            is.close();
            conn.disconnect();
            return sb_buf.toString();
        } catch (Exception e) {
            new StringBuilder("findCityData(): error ").append(ErrorLogger.getStackTraceString(e));
        } finally {
            // conn or is may still be null if the failure came early; the empty catches absorb
            // that and the repeated close after success.
            try {
                is.close();
            } catch (Exception e) { }
            try {
                conn.disconnect();
            } catch (Exception e) { }
        }
        return null;
    }
    
    private static String serviceUrl(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("weatherServer", serviceUrl);
    }

    /**
     * The timestamps are milliseconds; with none stored the age counts from zero, giving a very
     * large minute count.
     */
    public static int getMinutesSinceUpdate(Context context, int days) {
        long nowMillis = System.currentTimeMillis();
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        long lastUpdate;
        if (days > 0)
            lastUpdate = prefs.getLong("lastDailyForecast", 0L);
        else
            lastUpdate = prefs.getLong("lastForecast", 0L);
        // Example: 5,400,000 ms since the update gives 5,400 seconds, then 90 minutes.
        return (int) ((nowMillis - lastUpdate) / 1000 / 60);
    }
    
    public final String fetchForecast(Context context, String city, String language, String tempUnits, String forecastDays, String APIKey, boolean allowPreviousFiles) {
        // A non-numeric forecastDays throws NumberFormatException here, outside the try, so it
        // reaches the caller.
        int days = Integer.parseInt(forecastDays);
        long nowMillis = System.currentTimeMillis();
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        HttpURLConnection conn = null;
        InputStream is = null;
        if (allowPreviousFiles) {
            // Is the weather still current?
            if (days > 0) { // daily forecast
                // 3 * 60 * 60 * 1000 = 10,800,000 ms, three hours; a file saved two hours ago is
                // returned, and readFile gives an empty string if the file is gone.
                if ((nowMillis - prefs.getLong(
                        "lastDailyForecast", 0L)) < (3 * 60 * 60 * 1000)) {
                    return readFile(context, "dailyforecast.txt");
                }
            } else { // forecast
                if ((nowMillis - prefs.getLong(
                        "lastForecast", 0L)) < (2 * 60 * 60 * 1000)) {
                    return readFile(context, "forecast.txt");
                }
            }
        }
        try {
            String httpPath;
            // 0 selects the forecast path; a positive count selects the daily path and adds cnt,
            // so 7 gives &cnt=7.
            if (days == 0) {
                httpPath = serviceUrl(context) + forecastUrl + URLEncoder.encode(city, "utf-8"); // create path for the forecast
            } else {
                httpPath = serviceUrl(context) + dailyForecastUrl + URLEncoder.encode(city, "utf-8");
            }
            if (language != null)
                httpPath += "&lang=" + language;
            if (tempUnits != null)
                httpPath += "&units=" + tempUnits;
            if (days > 0)
                httpPath += "&cnt=" + days; // add number of forecast days
            httpPath += "&APPID=YOUR_OPENWEATHERMAP_API_KEY";
            URL url = new URL(httpPath);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();
            StringBuffer sb_buf = new StringBuffer();
            is = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    is, "utf-8"));
            String inputLine = "";
            while ((inputLine = reader.readLine()) != null) {
                sb_buf.append(inputLine + "\r\n");
            }
            is.close();
            conn.disconnect();
            // A body containing the quoted text 404 counts as not found: the method returns null
            // and leaves the cache files and timestamps untouched.
            if (!sb_buf.toString().contains("\"404\"")) {
                // Calls that skip the cache also never refresh it or its timestamps.
                if (allowPreviousFiles) {
                    SharedPreferences.Editor editor = prefs.edit();
                    if (days > 0) {
                        // fetchText erfolgreich -> Datei schreiben, allerdings nur wenn "404" nicht gefunden wurde.
                        writeFile(context, sb_buf.toString(), "dailyforecast.txt");
                        // The timestamp is stored only if the file exists, and writeFile deletes
                        // the file when writing fails, so a failed write leaves the previous
                        // timestamp in place.
                        if (new File(context.getDir("log", Context.MODE_PRIVATE), "dailyforecast.txt").exists())
                            editor.putLong("lastDailyForecast", System.currentTimeMillis());
                    } else {
                        // fetchText erfolgreich -> Datei schreiben, allerdings nur wenn "404" nicht gefunden wurde.
                        writeFile(context, sb_buf.toString(), "forecast.txt");
                        if (new File(context.getDir("log", Context.MODE_PRIVATE), "forecast.txt").exists())
                            editor.putLong("lastForecast", System.currentTimeMillis());
                    }
                    editor.commit();
                }
                return sb_buf.toString();
            } else
                return null;
        } catch (UnknownHostException e) {
            // UnknownHostException and every other exception fall through to the null return
            // below.
            new StringBuilder("getForecastWeatherData(): ").append(e.getMessage());
        } catch (Exception e) {
            new StringBuilder("getForecastWeatherData(): ").append(ErrorLogger.getStackTraceString(e));
        } finally {
            try {
                is.close();
            } catch (Exception e) { }
            try {
                conn.disconnect();
            } catch (Exception e) { }
        }
        return null;
    }

    public static String loadForecast(Context context) {
        return readFile(context, "forecast.txt");
    }

    public static String loadDailyForecast(Context context) {
        return readFile(context, "dailyforecast.txt");
    }

    /**
     * Decodes the file as UTF-8 one character at a time; a missing or unreadable file yields an
     * empty string, and a read error midway returns what was read so far.
     */
    private static String readFile(Context c, String file){
        // Directory holding the cached weather files.
        File path = c.getDir("log", Context.MODE_PRIVATE);

        File input = new File(path + "/" + file);
        StringBuffer strBuf = new StringBuffer("");
        InputStreamReader in = null;
        try {
            in = new InputStreamReader(new FileInputStream(input), "UTF-8");

            int b = 0;
            while((b = in.read()) != -1) {
                strBuf.append((char)b);
            }
        }
        catch(FileNotFoundException e) { }
        catch(IOException e) { }
        finally {
            if(in != null)
                try { in.close(); } catch(IOException e) { }
        }
        return strBuf.toString();
    }

    /* Writes the text into the given file of the cache directory */
    private static void writeFile(Context context, String text, String fileName) {
        // Directory holding the cached weather files.
        File path = context.getDir("log", Context.MODE_PRIVATE);
        // Overwrites any earlier file since append is false; text.getBytes uses the platform
        // charset, which is UTF-8 on Android and matches readFile.
        File file = new File(path + "/" + fileName);

        OutputStream outc = null;
        try {
            outc = new BufferedOutputStream(new FileOutputStream(file, false));
            outc.write(text.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
            // A partly written file is removed so the caller's exists check records no timestamp
            // for it.
            file.delete();
        } finally {
            if (outc != null)
                try {
                    // Closing flushes the buffer, so a failure here can also lose data and
                    // likewise deletes the file.
                    outc.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    file.delete();
                }
        }
    }
}
