/*
 * Saves the color editor's choices: the three seek bars are combined into one RGB color and
 * returned with the checkbox states as result -1, the platform's OK code, before the editor
 * closes.
 */
package de.meldaza.personalcalendar;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;

final class ColorSaveClickListener
  implements View.OnClickListener
{
  private ColorEditActivity activity;
  private Boolean hasCategory;
  private String categoryName;

  ColorSaveClickListener(ColorEditActivity paramColorEditActivity, Boolean paramBoolean, String paramString)
  {
    this.activity = paramColorEditActivity;
    this.hasCategory = paramBoolean;
    this.categoryName = paramString;
  }

  public final void onClick(View paramView)
  {
    // Reads the seek bars, not the text fields, so a field showing "300" is saved as 255.
    int i = Color.rgb(this.activity.redSeekBar.getProgress(), this.activity.greenSeekBar.getProgress(), this.activity.blueSeekBar.getProgress());

    Intent localIntent = new Intent();
    localIntent.putExtra("colorIndividual", this.activity.individualColorCheckBox.isChecked());
    localIntent.putExtra("colorAsBackground", this.activity.backgroundCheckBox.isChecked());
    localIntent.putExtra("hideEventTitle", this.activity.hideTitleCheckBox.isChecked());
    localIntent.putExtra("colorEvent", i);

    // categoryName is added only when hasCategory is true; otherwise the extra is absent.
    if (this.hasCategory.booleanValue()) {
      localIntent.putExtra("categoryName", this.categoryName);
    }
    this.activity.setResult(-1, localIntent);
    this.activity.finish();
  }
}
