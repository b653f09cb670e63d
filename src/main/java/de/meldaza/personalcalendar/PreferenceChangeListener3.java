/*
 * Reacts to a changed preference key by copying the new value from the static prefs into the
 * matching static or activity field, then doing the follow-up that key needs: reselecting a
 * default calendar, indexing or dropping contact events, reloading contact events, refreshing the
 * current view, showing or hiding day view parts, or scheduling reminders. Keys are tested one
 * after another, so at most one branch runs per change, and unknown keys fall through with no
 * effect. Values are read from PersonalCalendarMain.prefs rather than from the SharedPreferences
 * passed in.
 */
package de.meldaza.personalcalendar;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.ViewFlipper;

import de.meldaza.personalcalendar.view.DayView;

import java.util.ArrayList;
import java.util.HashSet;

import unnamed.CalendarEvent;
import unnamed.CalendarStore;
import unnamed.ViewIds;

final class PreferenceChangeListener3 implements SharedPreferences.OnSharedPreferenceChangeListener{
	
	private PersonalCalendarMain activity;
	
	PreferenceChangeListener3(PersonalCalendarMain activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key){					
		if(key.compareTo("default_calendar")==0){
			PersonalCalendarMain.eventStore.selectCalendarPath(PersonalCalendarMain.prefs.getString("default_calendar", null));
		}
		else if(key.compareTo("default_tasksCalendar")==0){
			PersonalCalendarMain.eventStore.selectByName(PersonalCalendarMain.prefs.getString("default_tasksCalendar", null));
		}
		
		else if(key.compareTo("confirm_exit")==0){
			PersonalCalendarMain.confirmExit = PersonalCalendarMain.prefs.getBoolean("confirm_exit", true);
		}
		
		else if(key.compareTo("default_showContactBirthdays")==0){
			boolean prefContactsEvents = PersonalCalendarMain.prefs.getBoolean("default_showContactBirthdays", false);
			// Acts only on a real change, so writing the same value again neither reindexes nor
			// clears caches.
			if(prefContactsEvents != PersonalCalendarMain.showContactBirthdays){
				PersonalCalendarMain.showContactBirthdays = prefContactsEvents;
				// Turning birthdays on indexes each event the store returns for its local calendar
				// into its caches; turning them off clears the store's caches.
				if(PersonalCalendarMain.showContactBirthdays) {
					ArrayList<CalendarEvent> contactEvents = PersonalCalendarMain.eventStore.getEvents(PersonalCalendarMain.eventStore.getLocalCalendar(),
							1, 12);
					for(CalendarEvent tmpEvent : contactEvents){
						PersonalCalendarMain.eventStore.indexEvent(tmpEvent, false, true);
					}
				}
				else{
					PersonalCalendarMain.eventStore.clearCaches();
				}
			}
		}
		
		else if(key.compareTo("pref_useContactsEventColor")==0){
			PersonalCalendarMain.eventStore.useContactsEventColor = PersonalCalendarMain.prefs.getBoolean("pref_useContactsEventColor", false);
			activity.getCurrentViewObject();
		}
		else if(key.compareTo("pref_contactsEventColor")==0){
			PersonalCalendarMain.eventStore.contactsEventColor = PersonalCalendarMain.prefs.getInt("pref_contactsEventColor", Color.GRAY);
			activity.getCurrentViewObject();
		}
		else if(key.compareTo("pref_mainColor")==0){
			PersonalCalendarMain.mainColor = PersonalCalendarMain.prefs.getInt("pref_mainColor", Color.rgb(0, 105, 130));
			activity.getCurrentViewObject();
		}
		else if(key.compareTo("pref_filterDoubledContactEvents")==0){
			CalendarStore.filterDoubledContactEvents = PersonalCalendarMain.prefs.getBoolean("pref_filterDoubledContactEvents", false);
			// Marks the filter as changed and reloads the contact events so the new duplicate rule
			// takes effect.
			PersonalCalendarMain.filterChanged = true;
			PersonalCalendarMain.eventStore.loadContactEvents(PersonalCalendarMain.appContext);
		}
		else if(key.compareTo("pref_defaultDuration")==0){
			String defaultDuration = PersonalCalendarMain.prefs.getString("pref_defaultDuration", "1:00");
			// Parses an "H:MM" string into minutes: "1:30" gives 1*60 = 60 plus 30, so 90 is
			// stored; a value without ':' makes indexOf return -1 and substring throw.
			int hours = Integer.valueOf(defaultDuration.substring(0, defaultDuration.indexOf(":")))*60;
			PersonalCalendarMain.defaultDurationMinutes = hours+Integer.valueOf(defaultDuration.substring(defaultDuration.indexOf(":")+1));
		}
		else if(key.compareTo("default_menuEntries")==0){
			// The current set is the fallback, so entries already loaded stay if the key is
			// removed; view history is cleared and the current view rebuilt so the menu change
			// shows at once.
			PersonalCalendarMain.menuEntries = (HashSet)PersonalCalendarMain.prefs.getStringSet("default_menuEntries", PersonalCalendarMain.menuEntries);
			activity.viewHistory.clear();
			activity.invalidateView2(activity.currentView);
		}
		else if(key.compareTo("pref_standardReminder")==0){
			// Stored as a string with "-1" as fallback; a non-numeric value throws
			// NumberFormatException.
			PersonalCalendarMain.standardReminder = Integer.valueOf(PersonalCalendarMain.prefs.getString("pref_standardReminder", "-1"));
		}
		else if(key.compareTo("pref_hideDoubleInvitations")==0){
			CalendarStore.hideDoubleInvitations = PersonalCalendarMain.prefs.getBoolean("pref_hideDoubleInvitations", false);
			// Redraws the current view so the changed invitation rule shows at once.
			PersonalCalendarMain.refreshView(activity.currentView);
		}
		else if(key.compareTo("pref_encryptEvents")==0){
			CalendarStore.encryptEvents = PersonalCalendarMain.prefs.getBoolean("pref_encryptEvents", false);
		}
		else if(key.compareTo("dayView_monthViewAtBottom")==0){
			activity.dayViewMonthAtBottom = PersonalCalendarMain.prefs.getBoolean("dayView_monthViewAtBottom", false);
			if (activity.currentView != 6) return; // other views' pages hold no day view; the day view's pages take it when built
			// Both flipper pages hold a day view, so both are updated and the page flipped to next
			// matches the setting.
			ViewFlipper flipper = (ViewFlipper)activity.findViewById(ViewIds.viewFlipper);			
			DayView dateViewOuter = (DayView)flipper.getChildAt(0).findViewWithTag("DayView");
			DayView dateViewInner = (DayView)flipper.getChildAt(1).findViewWithTag("DayView");
						
			dateViewOuter.setMonthViewPosition(activity.dayViewMonthAtBottom);
			dateViewInner.setMonthViewPosition(activity.dayViewMonthAtBottom);
		}
		else if(key.compareTo("dayView_showWeekRow")==0){
			activity.dayViewShowWeekRow = PersonalCalendarMain.prefs.getBoolean("dayView_showWeekRow", true);
			if (activity.currentView != 6) return;
			ViewFlipper flipper = (ViewFlipper)activity.findViewById(ViewIds.viewFlipper);			
			DayView dateViewOuter = (DayView)flipper.getChildAt(0).findViewWithTag("DayView");
			DayView dateViewInner = (DayView)flipper.getChildAt(1).findViewWithTag("DayView");
						
			// The week row here is each day view's month view; GONE removes it from layout, so it
			// takes no space.
			if(!activity.dayViewShowWeekRow){				
				dateViewOuter.getMonthView().setVisibility(View.GONE);
				dateViewInner.getMonthView().setVisibility(View.GONE);
			}
			else{
				dateViewOuter.getMonthView().setVisibility(View.VISIBLE);
				dateViewInner.getMonthView().setVisibility(View.VISIBLE);
			}
		}
		else if(key.compareTo("dayView_showDateColumn")==0){
			activity.dayViewShowDateColumn = PersonalCalendarMain.prefs.getBoolean("dayView_showDateColumn", true);
			if (activity.currentView != 6) return;
			ViewFlipper flipper = (ViewFlipper)activity.findViewById(ViewIds.viewFlipper);			
			// The date column is found by tag on each page rather than through the DayView.
			View columnOuter = flipper.getChildAt(0).findViewWithTag("DateViewColumn");
			View columnInner = flipper.getChildAt(1).findViewWithTag("DateViewColumn");
						
			if(!activity.dayViewShowDateColumn){
				columnOuter.setVisibility(View.GONE);
				columnInner.setVisibility(View.GONE);
			}
			else{
				columnOuter.setVisibility(View.VISIBLE);
				columnInner.setVisibility(View.VISIBLE);
			}
		}
		else if(key.compareTo("default_remindContactEvents")==0){			
			// Hands the change to notifyContactBirthdays whether the setting was turned on or off.
			PersonalCalendarMain.notifyContactBirthdays(activity, false);
		}
		else if(key.compareTo("default_remindEvents")==0){
			boolean remindEvents = PersonalCalendarMain.prefs.getBoolean("default_remindEvents", false);
			// Only switching on schedules anything; alarms set earlier are not cancelled here, but
			// ReminderManager.showEventReminder checks the same flag and shows nothing while it is
			// off.
			if(remindEvents){
				PersonalCalendarMain.scheduleEventReminders(activity);
			}
		}
	}
}
