package de.meldaza.personalcalendar;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;

import unnamed.ResourceIds;
import unnamed.ViewIds;
import unnamed.StringIds;

public class RemindersEditActivity extends PCalActivity {

	// für die Protokollausgaben
	private static final String TAG = RemindersEditActivity.class.getSimpleName();
	
	private ArrayList timeLabels;
	private ArrayList timeValues;
	private String[] methodNames;
	private Button addButton; // Button zum Hinzufügen einer Erinnerung
	private Button saveButton; // Button zum Spychern der Erinnerungen
	private String reminders; // String mit den Erinnerungs-Daten

	/** Aktivity erstellen */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(ResourceIds.reminders_edit);
		
		// konstante Daten einlesen
		String[] _timeLabels = getResources().getStringArray(ResourceIds.event_reminder_timings);
		String[] _timeValues = getResources().getStringArray(ResourceIds.event_reminder_timings_values);
		timeLabels = new ArrayList(Arrays.asList(_timeLabels));
		timeValues = new ArrayList(Arrays.asList(_timeValues));
		methodNames = getResources().getStringArray(ResourceIds.reminder_methods);

		// Button zum Hinzufügen einer Erinnerung installieren
		addButton = (Button) findViewById(ViewIds.addBtn);
		addButton.setOnClickListener(new AddReminderClickListener(this));

		// Button zum Speichern der Erinnerungen installieren
		saveButton = (Button) findViewById(ViewIds.saveBtn);
		saveButton.setOnClickListener(new SaveRemindersClickListener(this));

		// bereits bestehende Erinnerungen laden
		Bundle extras = getIntent().getExtras(); 
		if (extras != null) {
			reminders = extras.getString("reminders");
			if (reminders == null || reminders.length() > 0)
				loadReminders();
		}
	}

	/** Sichern des Activity-Zustands durchführen */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Speichern der Erinnerungen
		reminders = serializeReminders();
		outState.putString("reminders", reminders);
	}

	/** Zustand der Activity wiederherstellen */
	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		// Erinnerungen zurücksetzen
		LinearLayout remindersLayout = (LinearLayout) findViewById(ViewIds.reminders);
		remindersLayout.removeAllViews();
		
		reminders = inState.getString("reminders");
		
		// bereits bestehende Erinnerungen laden (ein leerer Zustand bedeutet: keine Erinnerungen)
		if (reminders == null || reminders.length() > 0)
			loadReminders();

		// anschließend die Default-Methode aufrufen zum Wiederherstellen der ursprünglichen Daten
		super.onRestoreInstanceState(inState);
	}

	/** Erinnerungen anhand des gegebenen Daten-Strings einlesen und auf der View anzeigen */
	private void loadReminders() {
		if (this.reminders == null || this.reminders.length() == 0)
			this.reminders = "1;15,1;"; // Default-Anzahl ist 1 und Default-Datensatz ist 15 Min vorher mit Methode 1
		
		String reminders = this.reminders;
		
		// TODO es sollte sichergestellt werden, dass jeder Datensatz {int}+","+{int} enthält
		int pos = reminders.indexOf(';');
		int count = Integer.valueOf(reminders.substring(0,pos));
		String remindersList = reminders.substring(pos+1);
		
		for (int i=0; i<count; i++) {
			pos = remindersList.indexOf(','); // bis zum nächsten Komma alles lesen
			String sEtime = remindersList.substring(0, pos);
			remindersList = remindersList.substring(pos+1);
			pos = remindersList.indexOf(';'); // bis zum nächsten Semikolon alles lesen
			String sMethod = remindersList.substring(0, pos);
			remindersList = remindersList.substring(pos+1);
			addReminder(sEtime, sMethod);
		}
	}
	
	/**
	 * Fügt ein weiteres Reminder-Element hinzu
	 * @param minutesBefore
	 * 		Minuten vor Terminbeginn, ab dem der erste Alarm ausgelöst werden soll
	 * @param method
	 * 		Art der Benachrichtigung (1-basierte Position in der Liste der Methoden)
	 */
	final void addReminder(String minutesBefore, String method) {
		// Layout aus einem über eine ID referenzierten Layout-XML inflaten (zu einem View machen)
		LayoutInflater inflater = getLayoutInflater();
		LinearLayout reminderLayout = (LinearLayout)inflater.inflate(ResourceIds.reminders_edit_item, null);
		
		// Layout anzeigen
		LinearLayout remindersListLayout = (LinearLayout) findViewById(ViewIds.reminders);
		remindersListLayout.addView(reminderLayout);
		
		// Spinner für Zeit
		Spinner spinner = (Spinner)reminderLayout.findViewById(ViewIds.reminder_when);
		int minutesBeforeIndex = timeValues.indexOf(minutesBefore); // Wert suchen
		// Wenn der Wert noch nicht enthalten ist, dann einfügen
		// TODO sollte aktualisiert werden, wenn Wert nicht mehr gebraucht wird
		if (minutesBeforeIndex < 0) {
			int iValue = Integer.valueOf(minutesBefore);
			String sLabel = minutesBefore;
			if (iValue % 60 == 0) {
				// teilbar durch 60 => Zeitraum in Stunden
				iValue = iValue / 60;
				sLabel = String.valueOf(iValue) + " " + getResources().getString(StringIds.hours);
			}
			else
				sLabel = sLabel + " " + getResources().getString(StringIds.minutes);
			// am Ende anfügen, damit die Positionen der schon angelegten Zeilen gültig bleiben
			timeLabels.add(sLabel);
			// der Wert bleibt in Minuten, nur die Beschriftung zeigt Stunden
			timeValues.add(minutesBefore);
			minutesBeforeIndex = timeValues.size() - 1;
		}
		
		ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, timeLabels);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		
		// Anschließend noch das passende Minuten-Intervall auswählen (Auswahl muss asynchron gestartet werden, sonst hat das Spinner-Objekt noch nicht alle Unterobjekte zu Laufzeit)
		final Spinner finalSpinner = spinner;
		final int finalIndex = minutesBeforeIndex;
		Handler handler = new Handler(); 
		handler.postDelayed(new SpinnerSelectionRunnable(this, finalSpinner, finalIndex), 100);
		
		// Spinner für Methode
		spinner = (Spinner)reminderLayout.findViewById(ViewIds.reminder_method);
		adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, methodNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		
		// Art der Erinnerungsbenachrichtigung auswählen
		int inx = Integer.valueOf(method).intValue() - 1;
		if (inx < 0 || inx >= methodNames.length)
		{
			// der Index ist hier 0-basiert
			inx = 0;
		}

		// Anschließend noch die passende Methode auswählen (Auswahl muss asynchron gestartet werden, sonst hat das Spinner-Objekt noch nicht alle Unterobjekte zu Laufzeit)
		final Spinner finalSpinner2 = spinner;
		final int finalIndex2 = inx;
		Handler handler2 = new Handler(); 
		handler2.postDelayed(new SpinnerSelectionDelayRunnable(this, finalSpinner2, finalIndex2), 100);

		// Event installieren für Löschen-Button
		Button delBtn = (Button)reminderLayout.findViewById(ViewIds.deleteBtn);
		delBtn.setOnClickListener(new RemoveReminderClickListener(this, remindersListLayout));
	}

	/** Liest die Erinnerungen aus der View aus und gibt diese als String zurück */
	final String serializeReminders() {
		LinearLayout remindersLayout = (LinearLayout) findViewById(ViewIds.reminders);
		String _reminders = "";
		int count = 0;
		int childCount = remindersLayout.getChildCount();
		int li = 0;
		for (int i=0; i<childCount; i++) {
			LinearLayout reminderLayout = null;
			// nächstes vorhandenes Kind-Layout ab der aktuellen Position suchen (höchstens bis zur Anzahl der Kinder)
			while (reminderLayout == null && li < childCount) {
				reminderLayout = (LinearLayout)remindersLayout.getChildAt(li);
				li++;
			}

			// Minuten ermitteln
			Spinner spinner = (Spinner)reminderLayout.findViewById(ViewIds.reminder_when);
			int timeIndex = spinner.getSelectedItemPosition();
			
			// Methode auslesen
			spinner = (Spinner)reminderLayout.findViewById(ViewIds.reminder_method);
			// Art der Erinnerungsbenachrichtigung (1-basiert)
			int method = spinner.getSelectedItemPosition() + 1;
			
			// Datensatz erstellen
			String reminder =(String)timeValues.get(timeIndex) + "," + method + ";";
			// Datensatz vor dem Einfügen noch auf Doppelte prüfen und verwerfen, wenn enthalten
			if (!(";" + _reminders).contains(";" + reminder)) {
				_reminders += reminder;
				count++;
			}
		}
		if (count > 0) {
			return count + ";" + _reminders;
		}
		else {
			return "";
		}
	}

}
