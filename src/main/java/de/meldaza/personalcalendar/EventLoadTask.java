package de.meldaza.personalcalendar;

import android.os.AsyncTask;

import unnamed.ResourceIds;
import de.meldaza.personalcalendar.utils.WeatherCache;
import de.meldaza.personalcalendar.utils.WeatherForecast;

/**
 * Loads forecast data for use in event detail screen
 */
final class EventLoadTask extends AsyncTask<String, Void, WeatherForecast> {

    /**
     * The calendar event activity used to set the loaded result on
     */
    private CalendarEventActivity activity;

    /**
     * Indicates if this task is loading primary data or fallback content
     */
    private boolean primary;

    EventLoadTask(CalendarEventActivity act) {
        primary = true;
        activity = act;
    }

    @Override
    protected final WeatherForecast doInBackground(String... params) {
        return loadEvents(params);
    }

    @Override
    protected final void onPostExecute(WeatherForecast result) {
        super.onPostExecute(result);

        //set the result corresponding to the primary load task status
        if (primary)
            activity.attendeeList = result;
        else
            activity.fallbackAttendeeList = result;

        CalendarEventActivity.showForecast(activity);
        activity.weatherButton.setEnabled(true);
    }

    private WeatherForecast loadEvents(String... searchParams)
    {
        WeatherForecast eventList = new WeatherForecast();
        WeatherCache resultCache = new WeatherCache();

        //read out the input parameters
        String storedTimes = searchParams[0];
        String durationString = searchParams[1];
        String searchCities = searchParams[2];
        String weatherCond = searchParams[3];
        String lang = searchParams[4];
        boolean forcedUpdate = false;

        String jsonString = resultCache.fetchForecast(activity, storedTimes, durationString, searchCities, weatherCond, lang, forcedUpdate);
        if (searchParams[3].equals("0")) //a fourth parameter of "0" selects the fallback parser
            primary = false;

        try {
            if (primary)
                eventList = ResourceIds.parsePrimaryForecast(jsonString);
            else
                eventList = ResourceIds.parseFallbackForecast(jsonString);
        } catch (Exception e) {
            e.printStackTrace();
            eventList = null;
        }

        return eventList;
    }
}
