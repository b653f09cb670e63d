/*
 * Runs WeatherCache against a local WeatherServer whose address is written to the weatherServer
 * preference before each test; the server is stopped after each test. Fetched text is parsed with
 * ResourceIds' parsers into a WeatherForecast or an ItemList. The server's request count shows
 * whether a call reached it or was served from the cached files, whose ages are kept in the
 * lastForecast and lastDailyForecast preferences.
 */
package de.meldaza.personalcalendar.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.ResourceIds;
import weatherservice.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherCacheTest {

    private WeatherServer server;
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void pointAtStandIn() throws Exception {
        server = new WeatherServer(0);
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously, so the first fetch already uses this address.
        prefs.edit().putString("weatherServer", server.getAddress()).commit();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void forecastsLoadFromServiceThroughParsers() throws Exception {
        // With "0" the result parses into 40 items 3 hours apart; with "14" below, it parses into
        // 14 items a day apart.
        WeatherForecast hourly = ResourceIds.parseFallbackForecast(
                new WeatherCache().fetchForecast(context, "Berlin, DE", "de", "metric", "0", null, true));
        assertEquals(40, hourly.getCount());
        ForecastItem first = hourly.getItem(0);
        assertEquals(3 * 3600, hourly.getItem(1).timestamp - first.timestamp);
        assertEquals("Berlin", first.cityName);
        assertTrue(first.temperatureInfo.min <= first.temperatureInfo.temperature
                && first.temperatureInfo.temperature <= first.temperatureInfo.max);
        assertTrue(WeatherDetails.getWeatherIcon(first.details.weather.getId()) != 0);

        WeatherForecast daily = ResourceIds.parsePrimaryForecast(
                new WeatherCache().fetchForecast(context, "Berlin, DE", "de", "metric", "14", null, true));
        assertEquals(14, daily.getCount());
        assertEquals(86400, daily.getItem(1).timestamp - daily.getItem(0).timestamp);
        assertTrue(daily.getItem(0).temperatureInfo.min < daily.getItem(0).temperatureInfo.max);
        // One request per fetch: the daily fetch does not reuse the 3-hourly one.
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void loadWithinCacheTimeAsksServerNothingUntilItExpires() throws Exception {
        String text = new WeatherCache().fetchForecast(context, "Wien", "en", "metric", "14", null, true);
        // the widgets load the cached daily file while it is younger than 120 minutes
        assertTrue(WeatherCache.getMinutesSinceUpdate(context, 2) < 120);
        // loadDailyForecast returns the text of the daily fetch from the cache without a request.
        assertEquals(text, WeatherCache.loadDailyForecast(context));
        assertEquals(14, ResourceIds.parsePrimaryForecast(WeatherCache.loadDailyForecast(context)).getCount());
        assertEquals(1, server.getRequestCount());
        // the 3-hourly file has its own time: never fetched, so it is due
        assertTrue(WeatherCache.getMinutesSinceUpdate(context, 0) >= 120);
        // Backdating the daily stamp by three hours makes its age 180 minutes, past the 120-minute
        // limit.
        prefs.edit().putLong("lastDailyForecast", System.currentTimeMillis() - 3 * 3600 * 1000L).commit();
        assertTrue(WeatherCache.getMinutesSinceUpdate(context, 2) >= 120);
    }

    @Test
    public void unknownCityGivesNoForecastAndKeepsTheCachedOne() {
        String berlin = new WeatherCache().fetchForecast(context, "Berlin", "en", "metric", "0", null, true);
        // past the cache time the next load asks the service
        long fetched = System.currentTimeMillis() - 3 * 3600 * 1000L;
        // Three hours back puts the 3-hourly cache past its time, so the next fetch asks the
        // server.
        prefs.edit().putLong("lastForecast", fetched).commit();
        // The failed lookup returns null and leaves both the cached text and its timestamp as they
        // were.
        assertNull(new WeatherCache().fetchForecast(context, "Atlantis", "en", "metric", "0", null, true));
        assertEquals(berlin, WeatherCache.loadForecast(context));
        assertEquals(fetched, prefs.getLong("lastForecast", 0L));
        // Two requests: the Berlin fetch and the refused Atlantis lookup.
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void citySearchListsEveryMatchOrNone() throws Exception {
        // fetchCityData returns the search text, and parseItemList turns it into the list; an
        // unknown name gives an empty list, not null.
        ItemList two = ResourceIds.parseItemList(WeatherCache.fetchCityData(context, "london", "en", "metric"));
        assertEquals(2, two.getSize());
        assertEquals("[London, GB, London, CA]", two.getItems().toString());
        ItemList none = ResourceIds.parseItemList(WeatherCache.fetchCityData(context, "Atlantis", "en", "metric"));
        assertEquals(0, none.getSize());
    }
}
