package de.meldaza.personalcalendar;

import android.app.Activity;
import android.os.Bundle;

/**
 * Diese Activity dient als Basisklasse für Activities des PersonalCalendar.
 * Sie installiert den CrashReportHandler als Standard-Handler für nicht
 * abgefangene Ausnahmen.
 */
public class PCalActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Crash-Report-Handler installieren
		Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler(
				this));
	}

}
