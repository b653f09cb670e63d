/*
 * Holds one forecast entry, the data shown in a ForecastAdapter row.
 */
package de.meldaza.personalcalendar.utils;

import java.text.SimpleDateFormat;

public final class ForecastItem
{
	/**
	 * In seconds; ForecastAdapter multiplies it by 1000 before building a Date.
	 */
	public long timestamp;
	public Temperature temperatureInfo = new Temperature(this);
	public WeatherDetails details = new WeatherDetails();
	public String cityName;

	static
	{
		new SimpleDateFormat();
	}
}
