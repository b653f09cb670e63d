/*
 * Refreshes the task editor's time labels whenever the spinner's selection changes.
 */
package de.meldaza.personalcalendar;

import android.view.View;
import android.widget.AdapterView;

final class TaskSpinnerListener
  implements AdapterView.OnItemSelectedListener
{
  private CalendarTaskActivity activity;

  TaskSpinnerListener(CalendarTaskActivity paramCalendarTaskActivity)
  {
    this.activity = paramCalendarTaskActivity;
  }

  public final void onItemSelected(AdapterView paramAdapterView, View paramView, int paramInt, long paramLong)
  {
    // No state is stored here; only updateTimeLabels runs.
    this.activity.updateTimeLabels();
  }

  /**
   * Clearing the selection leaves the labels as they are.
   */
  public final void onNothingSelected(AdapterView paramAdapterView)
  {
  }
}
