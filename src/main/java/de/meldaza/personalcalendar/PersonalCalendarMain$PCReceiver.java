package de.meldaza.personalcalendar;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PersonalCalendarMain$PCReceiver extends BroadcastReceiver {

	private static Activity activity = null;

	/** Activity setzen, deren Ansicht bei Änderungen aktualisiert wird */
	public static void setActivity(Activity a) {
		activity = a;
	}
	
	/** {@inheritDoc} */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action != null) {

			if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
				// nach Geräte-Neustart werden die Alarme für die mitternächtliche Aktualisierung
				// und Erinnerungen zu Kalendereinträgen neu gesetzt, sowie die Benachrichtigungen
				// für heutige Kontakt-Geburtstage
				PersonalCalendarMain.scheduleMidnightAlarm(context);
				PersonalCalendarMain.notifyContactBirthdays(context, false);
				PersonalCalendarMain.scheduleEventReminders(context);
			}
			else
			// wird der vom AlarmManager gesetzte Alarm für den Stichtag (Mitternacht) ausgelöst,
			// müssen die Ansicht und die Benachrichtigungen über heutige Kontaktgeburtstage
			// aktualisiert werden
			if ("de.meldaza.personalcalendar.MIDNIGHT_PASSED".equals(action)) {
				if (activity instanceof PersonalCalendarMain) {  
					((PersonalCalendarMain)activity).getActualDate();
					PersonalCalendarMain.showFastView(activity);
				}
				PersonalCalendarMain.notifyContactBirthdays(context, true);
				PersonalCalendarMain.scheduleMidnightAlarm(context); // für neue Mitternacht
			}
			else
			// Fenster mit Benachrichtigung über Geburtstag von einem Kontakt soll geöffnet werden
			if ("de.meldaza.personalcalendar.REMIND_BIRTHDAY".equals(action)) {
				ReminderManager.rescheduleBirthday(context, intent.getExtras());
			}
			else
			// Fenster mit Erinnerung an einen Termin soll geöffnet werden
			if ("de.meldaza.personalcalendar.REMIND_EVENT".equals(action)) {
				ReminderManager.showEventReminder(context, intent.getExtras());
			}
			else
			// Erinnerung wurde gelöscht oder zurückgesetzt
			if ("de.meldaza.personalcalendar.REMINDER_DELETED".equals(action)) {
				ReminderManager.dismissNotification(context, intent.getExtras());
			}
			else
			// Zeit und Datum geändert
			// oder Zeitzone geändert
			// => Ansicht aktualisieren und Erinnerungen zu Terminen neu setzen
			if (action.equals(Intent.ACTION_TIME_CHANGED) ||
			    action.equals(Intent.ACTION_DATE_CHANGED) ||
			    action.equals(Intent.ACTION_TIMEZONE_CHANGED)
			    ) {
				// Ansicht aktualisieren
				if (activity instanceof PersonalCalendarMain) {  
					((PersonalCalendarMain)activity).getActualDate();
					PersonalCalendarMain.showFastView(activity);
				}
				PersonalCalendarMain.notifyContactBirthdays(context, false);
				PersonalCalendarMain.scheduleEventReminders(context);
			}
			else
			// Änderungen an den Kalenderdaten, solange die Hauptansicht aktiv ist
			if (activity instanceof PersonalCalendarMain) {
				
    			// wenn die aufrufende Activity pausiert ist, soll zuerst darauf
    			// gewartet werden, dass die Activity fortgesetzt wird
    			if (PersonalCalendarMain.paused) {
    				PersonalCalendarMain.delayDashboardUpdate(true);
    			}
    			else {
    				if (action.equals("android.intent.action.PROVIDER_CHANGED")) {
	    				// Änderung wurde außerhalb der App ausgeführt
						// => Ereignisse neu laden
						if (PersonalCalendarMain.eventStore != null) {
							if (PersonalCalendarMain.eventStore.context == null)
								PersonalCalendarMain.eventStore.context = activity.getBaseContext();
							PersonalCalendarMain.eventStore.loadContactEvents(PersonalCalendarMain.appContext);
						}

	    				// Fast-View aktualisieren
	    				PersonalCalendarMain.showFastView(activity);
	    				// auch die Reminder aktualisieren
	    				PersonalCalendarMain.scheduleEventReminders(context);
    				}
    				else
					if (action.equals("de.meldaza.personaltasksr.SYNC_COMPLETED")) {
	    				if (PersonalCalendarMain.eventStore != null) {
							if (PersonalCalendarMain.eventStore.context == null)
								PersonalCalendarMain.eventStore.context = activity.getBaseContext();
			    			// wenn mit dem Intent über die Anzahl der Änderungen Info übergeben
			    			// wird, Ereignisse nur neu laden, wenn tatsächlich welche geändert wurden
			    			int rowsChanged = intent.getIntExtra("rowsChanged", 0);
			    			if (rowsChanged > 0 && PersonalCalendarMain.eventStore != null) {
	    						PersonalCalendarMain.eventStore.loadContactEvents(PersonalCalendarMain.appContext);
			    				PersonalCalendarMain.showFastView(activity);
			    			}
	    				}
    				}
    			}
    		}
    		else
            // Signal, dass das Wetter aktualisiert werden sollte
    		if (action.equals("de.meldaza.personalcalendar.UPDATE_WEATHER")) {
    			// Wetterdienst starten
    			PersonalCalendarMain.startSyncTask(context);
    		}

		}
	}

}
