/*
 * Holds a forecast row's date label, the views of each of its four cells, and the background and
 * text colors fixed when the row is inflated.
 */
package de.meldaza.personalcalendar.utils;

import android.widget.ImageView;
import android.widget.TextView;

final class ForecastViewHolder
{
	TextView dateLabel;
	
	/**
	 * Every array has one entry per cell, in column order.
	 */
	TextView[] timeTexts = new TextView[4],
					  temperatureTexts = new TextView[4], 
					  tenthsTexts = new TextView[4],
					  descriptionTexts = new TextView[4], 
					  rainTexts = new TextView[4],
					  snowTexts = new TextView[4],
					  humidityTexts = new TextView[4],
					  spacerTexts = new TextView[4],
					  separatorTexts = new TextView[4];
						
	ImageView[] iconViews = new ImageView[4];
	
	int backgroundColor;
	int textColor;
}
