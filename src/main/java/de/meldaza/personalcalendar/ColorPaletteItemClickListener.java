/*
 * Applies the tapped palette color to the color editor and marks the color as individual.
 */
package de.meldaza.personalcalendar;

import android.view.View;
import android.widget.AdapterView;

import de.meldaza.personalcalendar.utils.ColorAdapter;

final class ColorPaletteItemClickListener
  implements AdapterView.OnItemClickListener
{
  private ColorEditActivity activity;

  ColorPaletteItemClickListener(ColorEditActivity paramColorEditActivity)
  {
    this.activity = paramColorEditActivity;
  }

  public final void onItemClick(AdapterView paramAdapterView, View paramView, int paramInt, long paramLong)
  {
    // The clicked position indexes the adapter's colors array directly, so the list's adapter must
    // be a ColorAdapter whose items match that array.
    this.activity.applyColor(((ColorAdapter)paramAdapterView.getAdapter()).colors[paramInt]);
    this.activity.individualColorCheckBox.setChecked(true);
  }
}
