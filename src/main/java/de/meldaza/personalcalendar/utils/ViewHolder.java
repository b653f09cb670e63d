/*
 * Caches a calendar row's child views in its tag; fields the row's layout or mode lacks stay null.
 */
package de.meldaza.personalcalendar.utils;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

final class ViewHolder {
    TextView titleView;
    ImageView iconView;
    View colorView;
    CheckBox checkBox;
    RadioButton radioButton;
    TextView subtitleView;
}
