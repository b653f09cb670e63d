package de.meldaza.personalcalendar;

import android.os.AsyncTask;

import unnamed.ResourceIds;
import de.meldaza.personalcalendar.utils.ItemList;
import de.meldaza.personalcalendar.utils.WeatherCache;

/**
 * Fetches data in background for use of event detail screen
 */
final class EventFetchTask extends AsyncTask<String, Void, ItemList> {

    /**
     * The calendar event activity, used to write back the fetched result
     */
	private CalendarEventActivity activity;

    /**
     * Creates a new fetch task with specified activity
     * @param act the parent activity
     */
    EventFetchTask(CalendarEventActivity act) {
		activity = act;
	}

    /**
     * Fetches the data for the specified parameters
     * @param params request parameters
     * @return fetched data
     */
    @Override
	protected final ItemList doInBackground(String... params) {
		return fetchEvent(params);
	}
	
	@Override
	protected final void onPostExecute(ItemList result) {
		super.onPostExecute(result);
		if (!PersonalCalendarMain.focusLocked) {
			activity.setResult(5);
		} else {
			PersonalCalendarMain.focusLocked = false;
		}
	    CalendarEventActivity.showLocationChoice(activity, result);
	    activity.weatherButton.setEnabled(true);
	}
	
	private ItemList fetchEvent(String ... searchParams) {
		ItemList eventList = new ItemList();
		String jsonString = new WeatherCache().fetchCityData(activity, searchParams[0], searchParams[1], searchParams[2]);
		if (jsonString != null && jsonString.contains("\"404\"")) //on a 404 answer, retry without the third parameter
			jsonString = new WeatherCache().fetchCityData(activity, searchParams[0], searchParams[1], null);

		try {
			eventList = ResourceIds.parseItemList(jsonString);
		} catch (Exception e) {
			//keep the empty list when parsing fails
		}
		return eventList;
	} 	   
}
