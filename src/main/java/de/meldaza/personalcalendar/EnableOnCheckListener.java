/*
 * Enables the hide-title checkbox only while the watched checkbox is checked.
 */
package de.meldaza.personalcalendar;

import android.widget.CompoundButton;

final class EnableOnCheckListener
  implements CompoundButton.OnCheckedChangeListener
{
  private ColorEditActivity activity;

  EnableOnCheckListener(ColorEditActivity paramColorEditActivity)
  {
    this.activity = paramColorEditActivity;
  }

  public final void onCheckedChanged(CompoundButton paramCompoundButton, boolean paramBoolean)
  {
    // Only the enabled state changes; the checked state stays, and ColorSaveClickListener still
    // saves it while disabled.
    this.activity.hideTitleCheckBox.setEnabled(paramBoolean);
  }
}
