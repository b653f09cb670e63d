/*
 * When a calendar's visibility preference is toggled, flags the calendar list as changed, updates
 * that calendar's visible state and sets result 5.
 */
package de.meldaza.personalcalendar;

import android.preference.Preference;
import unnamed.CalendarAccount;

final class PreferenceChangeListener2
  implements Preference.OnPreferenceChangeListener
{
  private CalendarPreferencesActivity activity;

  PreferenceChangeListener2(CalendarPreferencesActivity paramCalendarPreferencesActivity)
  {
    this.activity = paramCalendarPreferencesActivity;
  }

  public final boolean onPreferenceChange(Preference paramPreference, Object paramObject)
  {
    CalendarPreferencesActivity.markCalendarsToShowChanged(this.activity, true);
    // Every preference using this listener must be a key in preferenceCalendars, and its new value
    // must be a Boolean.
    CalendarAccount localCalendarAccount = (CalendarAccount)this.activity.preferenceCalendars.get(paramPreference);
    localCalendarAccount.setVisible(((Boolean)paramObject).booleanValue());
    this.activity.setResult(5);
    return true;
  }
}
