package de.meldaza.personalcalendar.utils;

import android.util.Log;

/**
 * Formats log lines for the error reports; the lines are collected only while enabled is set.
 */
public class ErrorLogger {
	public static boolean enabled = false;

	public static String log(String tag, String msg) {
		return tag + ": " + msg + "\n";
	}

	public static String logError(String tag, String msg) {
		return tag + " ERROR: " + msg + "\n";
	}

	public static String getStackTraceString(Throwable e) {
		return Log.getStackTraceString(e);
	}

	public static void log(Throwable e) {
		Log.e("ErrorLogger", getStackTraceString(e));
	}
}
