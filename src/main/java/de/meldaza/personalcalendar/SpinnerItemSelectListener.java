/*
 * When an account is picked in the spinner, stores that account's delete mode as the task
 * provider, refills the category and priority spinners through the activity and refreshes the
 * reminders label.
 */
package de.meldaza.personalcalendar;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import unnamed.CalendarAccount;
import unnamed.ViewIds;

final class SpinnerItemSelectListener
  implements AdapterView.OnItemSelectedListener
{
  private CalendarTaskActivity activity;
  private ArrayAdapter adapter;

  SpinnerItemSelectListener(CalendarTaskActivity paramCalendarTaskActivity, ArrayAdapter paramArrayAdapter)
  {
    this.activity = paramCalendarTaskActivity;
    this.adapter = paramArrayAdapter;
  }

  public final void onItemSelected(AdapterView paramAdapterView, View paramView, int paramInt, long paramLong)
  {
    // The position is looked up in the adapter given to the constructor, so that adapter must be
    // the one backing this spinner.
    CalendarAccount localCalendarAccount1 = (CalendarAccount)this.adapter.getItem(paramInt);
    this.activity.taskProvider = localCalendarAccount1.getDeleteMode();
    ArrayAdapter localArrayAdapter1 = (ArrayAdapter)((Spinner)this.activity.findViewById(ViewIds.categorySpinner)).getAdapter();
    this.activity.populateTaskListAdapter(localArrayAdapter1);
    ArrayAdapter localArrayAdapter2 = (ArrayAdapter)((Spinner)this.activity.findViewById(ViewIds.prioritySpinner)).getAdapter();
    this.activity.populateTypeAdapter(localArrayAdapter2);
    this.activity.updateRemindersLabel();
  }

  /**
   * Clearing the selection keeps the previous provider and lists.
   */
  public final void onNothingSelected(AdapterView paramAdapterView)
  {
  }
}
