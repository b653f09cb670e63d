package de.meldaza.personalcalendar;

import android.content.Intent;
import android.content.IntentFilter;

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
		filter.addAction(Intent.ACTION_PROVIDER_CHANGED);
		if(!activity.isFinishing()){
			activity.registerReceiver(activity.receiver, filter);
			Intent syncIntent = new Intent();  
			syncIntent.setAction("de.meldaza.personalcalendar.service.SYNC");
			syncIntent.setPackage("de.meldaza.personalcalendar");
			syncIntent.putExtra("action", "sync");
			activity.startService(syncIntent);
		}
	}

}
