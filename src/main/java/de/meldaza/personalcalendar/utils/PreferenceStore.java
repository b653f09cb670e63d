package de.meldaza.personalcalendar.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A named preferences file of the app, opened with the given mode.
 */
public final class PreferenceStore
{
	private SharedPreferences preferences;

	private PreferenceStore(SharedPreferences preferences)
	{
		this.preferences = preferences;
	}

	public static PreferenceStore get(Context context, String name, int mode)
	{
		return new PreferenceStore(context.getSharedPreferences(name, mode));
	}

	public final SharedPreferences.Editor edit()
	{
		return preferences.edit();
	}
}
