/*
 * Closes the color editor without saving by reporting result 0, the platform's canceled code, so
 * the caller receives no color data.
 */
package de.meldaza.personalcalendar;

import android.view.View;

final class CancelClickListener
  implements View.OnClickListener
{
  private ColorEditActivity activity;

  CancelClickListener(ColorEditActivity paramColorEditActivity)
  {
    this.activity = paramColorEditActivity;
  }

  public final void onClick(View paramView)
  {
    this.activity.setResult(0);
    this.activity.finish();
  }
}
