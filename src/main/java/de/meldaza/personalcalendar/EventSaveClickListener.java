/*
 * Saves the event editor: the activity builds the result intent, which is returned as result -1,
 * the platform's OK code, before the editor closes.
 */
package de.meldaza.personalcalendar;

import android.content.Intent;
import android.view.View;

final class EventSaveClickListener
  implements View.OnClickListener
{
  private CalendarEventActivity activity;

  EventSaveClickListener(CalendarEventActivity paramCalendarEventActivity)
  {
    this.activity = paramCalendarEventActivity;
  }

  public final void onClick(View paramView)
  {
    Intent localIntent = this.activity.buildResultIntent();
    this.activity.setResult(-1, localIntent);
    this.activity.finish();
  }
}
