/*
 * Handles user drags on the color seek bars: shows a one-time hint, copies the value into the
 * matching text field and repaints the preview.
 */
package de.meldaza.personalcalendar;

import android.graphics.Color;
import android.widget.SeekBar;

import unnamed.CalendarStore;
import unnamed.StringIds;
import unnamed.ViewIds;

final class ColorSeekBarListener2
  implements SeekBar.OnSeekBarChangeListener
{
  private ColorEditActivity activity;
  private Boolean isReadOnly;

  ColorSeekBarListener2(ColorEditActivity paramColorEditActivity, Boolean paramBoolean)
  {
    this.activity = paramColorEditActivity;
    this.isReadOnly = paramBoolean;
  }

  public final void onStartTrackingTouch(SeekBar paramSeekBar)
  {
  }

  public final void onStopTrackingTouch(SeekBar paramSeekBar)
  {
  }

  public final void onProgressChanged(SeekBar paramSeekBar, int paramInt, boolean paramBoolean)
  {
    // Changes made from code, such as setProgress in the text watchers, arrive with fromUser false
    // and are ignored, which keeps the text and the seek bar from feeding each other.
    if (paramBoolean)
    {
      // the hint is shown only once
      if ((!this.isReadOnly) && (!PersonalCalendarMain.startupDone) && (CalendarStore.colorHintEnabled)) {
        // The static flag is set before the dialog, so later drags in this process skip the hint
        // while the flag stays true.
        PersonalCalendarMain.startupDone = true;
        PersonalCalendarMain.showMessageDialog(this.activity, null, this.activity.getResources().getString(StringIds.colorHintMessage), null);
      }
      // Writing the text fires that field's watcher, which sets the same value back into the seek
      // bar.
      if (paramSeekBar.getId() == ViewIds.seekBarRed) {
        this.activity.redEditText.setText(String.valueOf(paramInt));
      }
      if (paramSeekBar.getId() == ViewIds.seekBarGreen) {
        this.activity.greenEditText.setText(String.valueOf(paramInt));
      }
      if (paramSeekBar.getId() == ViewIds.seekBarBlue) {
        this.activity.blueEditText.setText(String.valueOf(paramInt));
      }
      this.activity.colorPreview.setBackgroundColor(Color.rgb(this.activity.redSeekBar.getProgress(), this.activity.greenSeekBar.getProgress(), this.activity.blueSeekBar.getProgress()));
      // Any drag counts as a custom color, even if the result matches a palette entry.
      this.activity.individualColorCheckBox.setChecked(true);
    }
  }
}
