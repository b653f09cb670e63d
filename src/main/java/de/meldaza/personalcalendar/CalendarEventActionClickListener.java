/*
 * Routes every click on the event editor's controls to an action on the shared
 * CalendarEventActivity, branching on the clicked view's id. Date and time buttons open numbered
 * dialogs through showDialog. The all-day checkbox hides or shows the time controls and adjusts
 * the activity's start and end calendars. The rule, colour, reminder and category buttons hand off
 * to editor methods on the activity. The map, contact and weather buttons start outside work: an
 * intent, a contact pick, or an EventFetchTask fed from the location field.
 */
package de.meldaza.personalcalendar;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import java.util.Calendar;
import java.util.TimeZone;

import unnamed.StringIds;
import unnamed.ViewIds;

final class CalendarEventActionClickListener implements View.OnClickListener 
{
    private CalendarEventActivity activity;
    
    CalendarEventActionClickListener(CalendarEventActivity activity) 
    {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(View v) 
    {
        int viewId = v.getId();
        
        // Each button passes its own dialog id to showDialog: 0 for start date, 2 for end date, 1
        // for start time, 3 for end time.
        if (viewId == ViewIds.eventStartDateButton)
            activity.showDialog(0);
        else if (viewId == ViewIds.eventEndDateButton)
        {
            activity.showDialog(2);
        }
        else if (viewId == ViewIds.eventStartTimeButton)
        {
            activity.showDialog(1);
            // The hint is shown while hintTimeEdit is set, on top of the time dialog just opened.
            // It is followed by a call to disableTimeEditHint.
            if (activity.hintTimeEdit)
            {
                PersonalCalendarMain.showMessageDialog(activity, null, activity.getString(StringIds.hintTimeEdit), "hint_timeEdit");
                CalendarEventActivity.disableTimeEditHint(activity, false);
            }
        }
        else if (viewId == ViewIds.eventEndTimeButton)
        {
            activity.showDialog(3);
        }
        else if (viewId == ViewIds.eventAllDayCheck)
        {
            if (activity.allDayCheck.isChecked())
            {
                // Turning all-day on keeps the range valid: an end before the start is moved to
                // the start instant, so the range becomes zero-length rather than negative.
                if (activity.endCalendar.before(activity.startCalendar))
                {
                    activity.endCalendar.setTime(activity.startCalendar.getTime());
                }
                
                activity.startTimeButton.setVisibility(View.INVISIBLE);
                activity.endTimeButton.setVisibility(View.INVISIBLE);
                activity.timeZoneSpinner.setVisibility(View.INVISIBLE);
                activity.startZoneLabel.setVisibility(View.INVISIBLE);
                activity.endZoneLabel.setVisibility(View.INVISIBLE);
            }
            else
            {
                activity.startTimeButton.setVisibility(View.VISIBLE);
                activity.endTimeButton.setVisibility(View.VISIBLE);
                activity.timeZoneSpinner.setVisibility(View.VISIBLE);
                activity.startZoneLabel.setVisibility(View.VISIBLE);
                activity.endZoneLabel.setVisibility(View.VISIBLE);
                boolean currentZone = activity.zoneChanged;
                
                // Turning all-day off resets the event to the device's default zone. The spinner
                // is moved to that zone's entry so the shown selection matches the zone passed to
                // setTimeZone.
                String timeZone = TimeZone.getDefault().getID();
                activity.setTimeZone(timeZone);
                ArrayAdapter<String> zoneAdapter = (ArrayAdapter<String>) activity.timeZoneSpinner.getAdapter();
                int pos = zoneAdapter.getPosition(timeZone);

                activity.timeZoneSpinner.setSelection(pos);
                // Only the hour field changes, so the dates and minutes are kept. A start of 14:30
                // becomes 10:30 and the end becomes 11:30.
                activity.startCalendar.set(Calendar.HOUR_OF_DAY, 10);
                activity.endCalendar.set(Calendar.HOUR_OF_DAY, 11);                
            }
            // Runs after either branch, so the labels reflect any change made to endCalendar or to
            // the hours.
            activity.updateTimeLabels();                
        }
        else if (viewId == ViewIds.eventRuleButton)
        {
            activity.openRuleEditor();
        }
        else if (viewId == ViewIds.eventColorButton)
        {
            activity.openColorEditor();
        }
        else if (viewId == ViewIds.eventRemindersButton)
        {
            activity.openRemindersEditor();
        }
        else if (viewId == ViewIds.eventCategoryButton)
        {
            activity.showCategoryDialog();
        }
        else if (viewId == ViewIds.eventMapButton)
        {
            // The location text is URL-encoded into the query of a geo URI with 0,0 coordinates,
            // so the map app searches for the address rather than a point. A toast covers devices
            // with no app for ACTION_VIEW on geo URIs.
            Uri geoLocation = Uri.parse("geo:0,0?q=" + Uri.encode(activity.locationField.getEditableText().toString()));
            Intent openMapView = new Intent(Intent.ACTION_VIEW, geoLocation);
            try
            {
                activity.startActivity(openMapView);
            }
            catch (ActivityNotFoundException anfe)
            {
                Toast.makeText(activity, "No matching app found", Toast.LENGTH_SHORT).show();
            }
        }
        else if (viewId == ViewIds.eventContactButton)
        {
            // Opens the contacts picker restricted to postal addresses; the chosen row comes back
            // to the activity under request code 4.
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI);
            activity.startActivityForResult(intent, 4);
        }
        else if (viewId == ViewIds.eventWeatherButton)
        {
            // The weather request is built from the location text, the UI language in lower case,
            // and the stored unit preference, which defaults to "metric".
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            String lang = activity.getResources().getConfiguration().locale.getLanguage();
            String units = prefs.getString("default_weatherUnits", "metric");
            activity.addressText = activity.locationField.getEditableText().toString();
            // The button is disabled and focusLocked set before the task starts, so a second tap
            // cannot launch a parallel fetch.
            activity.weatherButton.setEnabled(false);
            PersonalCalendarMain.focusLocked = true;
            new EventFetchTask(activity).execute(activity.addressText, lang.toLowerCase(), units);
        }
    }
}
