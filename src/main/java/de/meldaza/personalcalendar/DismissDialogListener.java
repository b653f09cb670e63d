/*
 * Dismisses the dialog whichever button is pressed; the activity passed to the constructor is
 * ignored.
 */
package de.meldaza.personalcalendar;

import android.content.DialogInterface;

final class DismissDialogListener
  implements DialogInterface.OnClickListener
{
  DismissDialogListener(CalendarTaskActivity paramCalendarTaskActivity)
  {
  }

  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    paramDialogInterface.dismiss();
  }
}
