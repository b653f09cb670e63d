/*
 * Mirrors the blue text field of the color editor into the blue seek bar and repaints the preview
 * from all three seek bars on every edit.
 */
package de.meldaza.personalcalendar;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;

final class BlueTextWatcher2
  implements TextWatcher
{
  private ColorEditActivity activity;

  BlueTextWatcher2(ColorEditActivity paramColorEditActivity)
  {
    this.activity = paramColorEditActivity;
  }

  public final void onTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3)
  {
    int i = 255;
    int j = 0;

    try
    {
      // Empty or non-numeric text keeps j at 0, so clearing the field sets blue to 0.
      j = Integer.valueOf(paramCharSequence + "").intValue();
    } catch (NumberFormatException localNumberFormatException) {
    }
    // Only the top is capped: "300" becomes 255, though the field still shows "300".
    if (j > i) {
      j = i;
    }

    this.activity.blueSeekBar.setProgress(j);
    this.activity.colorPreview.setBackgroundColor(Color.rgb(this.activity.redSeekBar.getProgress(), this.activity.greenSeekBar.getProgress(), this.activity.blueSeekBar.getProgress()));
  }

  public final void beforeTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3)
  {
  }

  public final void afterTextChanged(Editable paramEditable)
  {
  }
}
