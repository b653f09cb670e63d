/*
 * Refreshes cached weather in the background at most once an hour and broadcasts a WEATHER_UPDATED
 * intent on success. doInBackground stores the first Context argument, which onPostExecute later
 * needs for the broadcast, so execute must be given at least one Context. The call time is saved
 * before fetching, so a failed fetch also blocks retries for the next hour.
 */
package de.meldaza.personalcalendar.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.util.Locale;

public final class WeatherUpdateTask extends AsyncTask<Context, Void, Boolean> {

    private Context context;

    @Override
    protected Boolean doInBackground(final Context... contexts) {
        return fetchWeather(contexts);
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        if (result) {
            Intent broadCast = new Intent(
                    "de.meldaza.personalcalendar.WEATHER_UPDATED");
            context.sendBroadcast(broadCast);
        }
    }

    private Boolean fetchWeather(final Context... contexts) {
        // Kept in a field because onPostExecute, which runs on the main thread, has no other way
        // to reach it.
        context = contexts[0];
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);
        long now = System.currentTimeMillis();
        // At most one update per hour
        if ((now - settings.getLong("lastWeatherUpdateCall", 0)) / 1000 < 60 * 60) {
            return false;
        }
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("lastWeatherUpdateCall", now);
        editor.commit();
        String preferredLocation = 
                settings.getString("default_weatherLocation", "");
        String units = settings.getString("default_weatherUnits", "metric");
        String language = context.getResources().getConfiguration().locale
                .getLanguage();
        try {
            WeatherCache weatherCache = new WeatherCache();
            // Two fetches differ only in the fourth argument, "0" and then "14". Both must succeed
            // for the result to be true.
            weatherCache.fetchForecast(context, preferredLocation, language
                    .toLowerCase(Locale.US), units, "0", null, true);
            weatherCache.fetchForecast(context, preferredLocation, language
                    .toLowerCase(Locale.US), units, "14", null, true);
        } catch (Exception e) {
            new StringBuilder().append("exception occured ").append(
                    e.getMessage());
            // An exception from either fetch returns false, so no broadcast is sent.
            return false;
        }
        return true;
    }

}
