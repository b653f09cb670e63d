/*
 * Robolectric tests that run the calendar's main activity, the overview widget and the event
 * editor against a local weather server, and check that the fetched forecasts are drawn and that
 * cached ones spare requests. Before each test, the setup points the settings at that server with
 * weather on, and clears the static state that would carry one test's forecasts into the next.
 * Each test starts screens and then idles the main looper, because the fetch results only reach
 * the views through posted work. Several tests compare the server's request count before and after
 * a cache timestamp is moved back three hours.
 */
package de.meldaza.personalcalendar.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import de.meldaza.personalcalendar.AppFixture;
import de.meldaza.personalcalendar.CalendarEventActivity;
import de.meldaza.personalcalendar.PersonalCalendarMain;
import de.meldaza.personalcalendar.utils.ForecastItem;
import de.meldaza.personalcalendar.utils.WeatherCache;
import de.meldaza.personalcalendar.view.CalendarView;
import de.meldaza.personalcalendar.widget.WidgetOverview;
import unnamed.ResourceIds;
import unnamed.ViewIds;
import weatherservice.WeatherServer;

/** The forecast from the weather service stand-in, loaded at the app's start and shown. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherShownTest {

    /**
     * Created fresh in weatherOn and stopped in stop; its request count is what the caching tests
     * assert on.
     */
    private WeatherServer server;
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void weatherOn() throws Exception {
        server = new WeatherServer(0);
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously, so the activity built afterwards already sees weather on,
        // the location and the server address.
        prefs.edit().putBoolean("default_showWeather", true).putString("default_weatherLocation", "Berlin, DE")
                .putString("weatherServer", server.getAddress()).commit();
        AppFixture.localCalendar(context, "Personal");
        // as in a new process, the views read the settings (weather on) once more
        Field initialized = CalendarView.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        // The null target works because the field is static; resetting it makes the next
        // CalendarView read the settings again.
        initialized.set(null, false);
        // Without clearing these static forecasts, a start could reuse data a previous test loaded
        // instead of fetching.
        PersonalCalendarMain.weatherToday = null;
        PersonalCalendarMain.weatherTomorrow = null;
        // the fetch tasks run at once; their results reach the views through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Each call builds a new activity through its whole setup, then runs the posted work so the
     * fetched forecasts are applied before returning.
     */
    private PersonalCalendarMain start() {
        PersonalCalendarMain main = Robolectric.buildActivity(PersonalCalendarMain.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void startShowsTheDailyForecastInTheMonthCellsAndTheHourlyOneInTheFastView() throws Exception {
        PersonalCalendarMain main = start();
        ForecastItem today = ResourceIds.parsePrimaryForecast(WeatherCache.loadDailyForecast(context)).getItem(0);
        // The casts cut toward zero, so a max of 21.8 and a min of 9.3 give "21/9".
        String cell = (int) today.temperatureInfo.max + "/" + (int) today.temperatureInfo.min;
        String drawn = AppFixture.drawnTexts(main.getWindow().getDecorView(), 1080, 1920, null).toString();
        assertTrue(cell + " in " + drawn, drawn.contains(", " + cell + ","));

        ForecastItem slot = ResourceIds.parseFallbackForecast(WeatherCache.loadForecast(context)).getItem(0);
        ListView list = (ListView) PersonalCalendarMain.fastView.findViewById(ViewIds.weatherList);
        // Index 39 is the last of the 40 three-hour slots, the count the editor test's list also
        // asserts.
        ForecastItem last = ResourceIds.parseFallbackForecast(WeatherCache.loadForecast(context)).getItem(39);
        // The adapter's last row holds the final slot, so its description and humidity must appear
        // there.
        String lastRow = texts(list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list));
        assertTrue(lastRow, lastRow.contains(last.details.weather.getDescription() + "|" + last.details.humidity.getValue() + "% "));
        // the first slot is in the first row, or in the second when its day has all eight (from 21:00 UTC on)
        String row = texts(list.getAdapter().getView(0, null, list)) + texts(list.getAdapter().getView(1, null, list));
        assertTrue(row, row.contains(slot.details.weather.getDescription() + "|" + slot.details.humidity.getValue() + "% "));
    }

    @Test
    public void fastViewShowsEveryThreeHourSlotWithItsWholeDegreesWhenTodayHasThreeLeft() throws Exception {
        PersonalCalendarMain main = start();
        // the forecast as fetched, moved to start today at 15:00: today holds 15, 18 and 21 o'clock
        Calendar first = Calendar.getInstance();
        first.set(Calendar.HOUR_OF_DAY, 15);
        first.set(Calendar.MINUTE, 0);
        for (int i = 0; i < 40; i++) {
            // Slot i lies i times 10800 seconds, that is three hours, after 15:00 today, so slot 3
            // falls at midnight and starts tomorrow.
            PersonalCalendarMain.weatherToday.getItem(i).timestamp = first.getTimeInMillis() / 1000 + i * 10800L;
        }
        PersonalCalendarMain.weatherToday.getItem(0).temperatureInfo.temperature = 12.7f;
        // Redraws from the edited static forecast without another fetch.
        PersonalCalendarMain.fastView.updateWeather(main);
        ListView list = (ListView) PersonalCalendarMain.fastView.findViewById(ViewIds.weatherList);
        // The blank cell plus 40 slots make 41 cells; at 4 a row that is 10.25, rounded up to 11
        // rows.
        assertEquals(11, list.getAdapter().getCount()); // a blank cell, then 40 slots, 4 a row
        String firstRow = texts(list.getAdapter().getView(0, null, list));
        // 12.7 shows as whole degrees "12" and a separate "7" text in the first row.
        assertTrue(firstRow, firstRow.contains("|12|7|"));
        ForecastItem last = PersonalCalendarMain.weatherToday.getItem(39);
        String lastRow = texts(list.getAdapter().getView(10, null, list));
        assertTrue(lastRow, lastRow.contains(last.details.weather.getDescription() + "|" + last.details.humidity.getValue() + "% "));
    }

    @Test
    public void secondStartWithinTheCacheTimeAsksTheServiceNothing() {
        start();
        // The first start asks once for the daily and once for the three-hourly forecast.
        assertEquals(2, server.getRequestCount());
        start();
        // Within the cache time both forecasts come from the cache, so the count stays at 2.
        assertEquals(2, server.getRequestCount());
        // The daily forecast held for tomorrow's view has 14 entries.
        assertEquals(14, PersonalCalendarMain.weatherTomorrow.getCount());
        // once the daily forecast is three hours old it is asked for again, the 3-hourly one not
        prefs.edit().putLong("lastDailyForecast", System.currentTimeMillis() - 3 * 3600 * 1000L).commit();
        start();
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void overviewWidgetAsksForTheForecastAndShowsIt() {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Creating the widget runs its update, which fetches both forecasts without the main
        // activity being open.
        int id = shadowOf(manager).createWidget(WidgetOverview.class, ResourceIds.widgetOverview);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, server.getRequestCount());
        String temperature = ((TextView) shadowOf(manager).getViewFor(id).findViewById(ViewIds.weatherTemp1)).getText().toString();
        // Matches a whole temperature with an optional minus, such as "-3°" or "21°".
        assertTrue(temperature, temperature.matches("-?\\d+°"));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void widgetAsksForAForecastOnceItIsOldAlsoWhileTheMainIsOpen() {
        start();
        // Advancing the clock one second lets the main activity finish registering its receiver
        // before the widget acts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the main has registered its receiver
        assertEquals(2, server.getRequestCount());
        long old = System.currentTimeMillis() - 3 * 3600 * 1000L;
        // Backdating both timestamps makes both forecasts stale for the widget.
        prefs.edit().putLong("lastForecast", old).putLong("lastDailyForecast", old).commit();
        shadowOf(AppWidgetManager.getInstance(context)).createWidget(WidgetOverview.class, ResourceIds.widgetOverview);
        shadowOf(Looper.getMainLooper()).idle();
        // The widget fetches both again, giving 4, even though the open main activity also
        // listens.
        assertEquals(4, server.getRequestCount());
    }

    /**
     * Registered through Config in place of the default TabHost shadow, and it adds nothing of its
     * own, so the editor's tabs run TabHost's own code.
     */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Test
    @Config(shadows = { RealTabHost.class, RealTabSpec.class })
    public void editorsTripWeatherListsTheHourlyForecastInMetricUnits() throws Exception {
        PersonalCalendarMain main = start();
        // Menu item 1 starts the event editor; its intent is taken from the next started activity.
        shadowOf(main).clickMenuItem(1);
        Activity editor = Robolectric.buildActivity(CalendarEventActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ((TextView) editor.findViewById(ViewIds.locationField)).setText("Wien");
        editor.findViewById(ViewIds.weatherButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A direct fetch in metric units for "Wien, AT" gives the reference value for the first
        // row.
        ForecastItem metric = ResourceIds.parseFallbackForecast(new WeatherCache().fetchForecast(context, "Wien, AT",
                Locale.getDefault().getLanguage(), "metric", "0", null, false)).getItem(0);
        ListView list = (ListView) editor.findViewById(ViewIds.weatherForecastList);
        // One row for each of the 40 three-hour slots, not grouped four to a row as in the fast
        // view.
        assertEquals(40, list.getAdapter().getCount());
        String row = texts(list.getAdapter().getView(0, null, list));
        String temperature = String.format("%.1f", metric.temperatureInfo.temperature);
        // "%.1f" rounds and uses the default locale, so 12.7 gives "12.7" or "12,7" and 12.96
        // gives "13.0"; dropping the last two characters leaves the whole part, and the row must
        // show it followed by a comma text, such as "|12,|".
        assertTrue(row, row.contains("|" + temperature.substring(0, temperature.length() - 2) + ",|"));
    }

    /**
     * Walks the tree depth first and joins the text of each TextView whose own visibility is
     * VISIBLE, each followed by '|'; only the view itself is checked, so a visible TextView inside
     * a hidden group is still collected.
     */
    private static String texts(View view) {
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            text.append(((TextView) view).getText()).append('|');
        }
        // The instanceof test in the condition ends the loop at once for a view that is not a
        // group.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }
}
