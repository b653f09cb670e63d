/*
 * Fetches a weather forecast off the main thread and publishes it through static fields on
 * PersonalCalendarMain. doInBackground passes its five string parameters to
 * WeatherCache.fetchForecast and keeps the raw text in weatherForecastText. It then parses that
 * text with one of two ResourceIds parsers, chosen by the fourth parameter. onPostExecute stores
 * the result, may call getCurrentViewObject, updates the fast view, and sends a WEATHER_UPDATED
 * broadcast whenever main is non-null.
 */
package de.meldaza.personalcalendar;

import android.content.Intent;
import android.os.AsyncTask;

import de.meldaza.personalcalendar.utils.WeatherCache;
import de.meldaza.personalcalendar.utils.WeatherForecast;

import unnamed.ResourceIds;

final class WeatherUpdateTask extends AsyncTask {
    private PersonalCalendarMain main;
    /**
     * True unless the fourth parameter is "0". It is set during the background run and read in
     * onPostExecute, which AsyncTask runs afterwards on the main thread.
     */
    private boolean primary = true;

    private WeatherUpdateTask(PersonalCalendarMain main) {
        this.main = main;
    }

    WeatherUpdateTask(PersonalCalendarMain main, byte unused) {
        this(main);
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // params must hold at least five strings, because fetchWeather reads indexes 0 to 4.
        return this.fetchWeather((String[]) params);
    }

    @Override
    protected final void onPostExecute(Object result) {
        WeatherForecast forecast = (WeatherForecast) result;
        super.onPostExecute(forecast);
        String tag = PersonalCalendarMain.TAG;
        // A null result from a failed fetch or parse skips the updates, but the broadcast below is
        // still sent.
        if (forecast != null) {
            // the daily forecast for the calendar cells, the 3-hourly one for the fast view's list
            if (this.primary) {
                PersonalCalendarMain.weatherTomorrow = forecast;
            } else {
                PersonalCalendarMain.weatherToday = forecast;
            }

            // For views 8, 9, 4 and 7 getCurrentViewObject is not called, while for any other
            // currentView it is.
            if (this.main.currentView != 8 && this.main.currentView != 9
                    && this.main.currentView != 4 && this.main.currentView != 7) {
                this.main.getCurrentViewObject();
            }

            PersonalCalendarMain.fastView.updateWeather(this.main);
        }

        Intent intent = new Intent("de.meldaza.personalcalendar.WEATHER_UPDATED");
        if (this.main != null) {
            this.main.sendBroadcast(intent);
        }

        String endTag = PersonalCalendarMain.TAG;
    }

    private WeatherForecast fetchWeather(String... params) {
        WeatherForecast forecast = null;
        String tag = PersonalCalendarMain.TAG;
        // The raw text stays in the static field even if parsing fails afterwards.
        PersonalCalendarMain.weatherForecastText = new WeatherCache().fetchForecast(this.main,
                params[0], params[1], params[2], params[3], params[4], true);
        if (PersonalCalendarMain.weatherForecastText != null) {
            // A fourth parameter of "0" selects the fallback parser, and onPostExecute then stores
            // the result in weatherToday. Any other value keeps the primary parser and
            // weatherTomorrow.
            if (params[3].equals("0")) {
                this.primary = false;
            }

            new WeatherForecast();
            // A parser exception is printed and yields null, the same outcome as a fetch that
            // returned no text.
            try {
                forecast = this.primary
                        ? ResourceIds.parsePrimaryForecast(PersonalCalendarMain.weatherForecastText)
                        : ResourceIds.parseFallbackForecast(PersonalCalendarMain.weatherForecastText);
            } catch (Exception e) {
                e.printStackTrace();
                forecast = null;
            }

            String endTag = PersonalCalendarMain.TAG;
        }

        return forecast;
    }
}
