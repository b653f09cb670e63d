/*
 * Runnable that creates the activity's broadcast receiver, registers it for clock, date, time
 * zone, midnight, sync-completed and calendar provider broadcasts, and then starts the sync
 * service. If the activity is already finishing, registration and the service start are skipped,
 * though the receiver is still created and given the activity.
 */
package de.meldaza.personalcalendar;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

final class ReceiverRegistrar implements Runnable{
	
	private PersonalCalendarMain activity;
	
	ReceiverRegistrar(PersonalCalendarMain activity){
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.receiver = new PersonalCalendarMain.PCReceiver();
		PersonalCalendarMain.PCReceiver.setActivity(activity);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_DATE_CHANGED); 
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED); 
		filter.addAction("de.meldaza.personalcalendar.MIDNIGHT_PASSED");
		filter.addAction("de.meldaza.personaltasksr.SYNC_COMPLETED");
		// the calendar provider's change broadcasts carry its content URI
		IntentFilter providerFilter = new IntentFilter(Intent.ACTION_PROVIDER_CHANGED);
		providerFilter.addDataScheme("content");
		providerFilter.addDataAuthority("com.android.calendar", null);
		if(!activity.isFinishing()){
			// From API 33 an export flag can be given at registration; RECEIVER_EXPORTED lets
			// broadcasts sent by other apps reach the receiver.
			if (Build.VERSION.SDK_INT >= 33) {
				activity.registerReceiver(activity.receiver, filter, Context.RECEIVER_EXPORTED);
				activity.registerReceiver(activity.receiver, providerFilter, Context.RECEIVER_EXPORTED);
			} else {
				activity.registerReceiver(activity.receiver, filter);
				activity.registerReceiver(activity.receiver, providerFilter);
			}
			// Naming the package makes the service intent explicit, which startService requires
			// from API 21.
			Intent syncIntent = new Intent();  
			syncIntent.setAction("de.meldaza.personalcalendar.service.SYNC");
			syncIntent.setPackage("de.meldaza.personalcalendar");
			syncIntent.putExtra("action", "sync");
			activity.startService(syncIntent);
		}
	}

}
