package de.meldaza.personalcalendar;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ArrayAdapter;

import java.util.Iterator;

import de.meldaza.personalcalendar.utils.ItemList;
import de.meldaza.personalcalendar.utils.WeatherCache;
import unnamed.ResourceIds;

final class CalendarLoadTask extends AsyncTask {
    private CalendarPreferencesActivity activity;
    private ArrayAdapter adapter;

    private CalendarLoadTask(CalendarPreferencesActivity paramCalendarPreferencesActivity)
    {
        this.adapter = null;
        this.activity = paramCalendarPreferencesActivity;
    }

    CalendarLoadTask(CalendarPreferencesActivity paramCalendarPreferencesActivity, byte paramByte)
    {
        this(paramCalendarPreferencesActivity);
    }

    private ItemList fetchCalendars(String[] args)
    {
        WeatherCache wc = new WeatherCache();
        String jsonData = wc.fetchCityData(this.activity, args[0], args[1], args[2]);

        ItemList itemList = new ItemList();

        try {
            itemList = ResourceIds.parseItemList(jsonData);
        } catch (Exception e) {
            // keep the empty list when parsing fails
        }

        return itemList;
    }

    @SuppressLint({"NewApi"})
    protected final void onPostExecute(Object weatherList) {
        ItemList items = (ItemList)weatherList;
        super.onPostExecute(items);
        this.activity.weatherProgressBar.setVisibility(4);

        if (adapter == null) {
            this.adapter = new ArrayAdapter<>(this.activity, 17367043, items.getItems());
            this.activity.weatherListView.setAdapter(this.adapter);
        } else {
            this.adapter.clear();
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                this.adapter.addAll(items.getItems());
            } else {
                Iterator it = items.getItems().iterator();
                while (it.hasNext()) {
                    adapter.add(it.next());
                }
            }
            this.adapter.notifyDataSetChanged();
        }

        if (!PersonalCalendarMain.focusLocked)
        {
            this.activity.setResult(5);
        } else {
            PersonalCalendarMain.focusLocked = false;
        }
    }

    protected final Object doInBackground(Object[] paramVarArgs)
    {
        return fetchCalendars((String[])paramVarArgs);
    }
}
