/*
 * Holds the lookups of one event list row's date, text, icon and color views, so a recycled row
 * skips repeated findViewById calls.
 */
package de.meldaza.personalcalendar.utils;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

final class DayViewHolder
{
    TextView weekdayText;
	TextView dayText;
	TextView monthText;
	TextView yearText;
	TextView titleText;
	TextView detailText;
	ImageView iconView;
	TextView descriptionText;
	View dayBackground;
	View calendarColorView;
	View dayColorView;
}
