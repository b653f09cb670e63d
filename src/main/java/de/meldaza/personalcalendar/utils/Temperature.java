/*
 * Public float fields for one forecast's temperatures; ForecastAdapter displays temperature.
 */
package de.meldaza.personalcalendar.utils;

public final class Temperature
{
	public Temperature(ForecastItem item)
	{
	}

	public float temperature;
	public float apparentTemperature;
	public float min;
	public float max;
}
