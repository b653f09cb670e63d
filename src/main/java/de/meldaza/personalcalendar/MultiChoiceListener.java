/*
 * Multi-choice dialog handler: the first entry toggles the static showAllCalendars flag, and every
 * other entry adds or removes its label in the shared selection list.
 */
package de.meldaza.personalcalendar;

import android.content.DialogInterface;

import java.util.ArrayList;

import unnamed.CalendarStore;

final class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
	
	/**
	 * List owned by the caller and changed in place, so the caller reads the choices through its
	 * own reference.
	 */
	private ArrayList selectedItems;
	private String[] items;
	
	MultiChoiceListener(ArrayList selectedItems, String[] items){
		this.selectedItems = selectedItems;
		this.items = items;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
		if(which == 0){
			CalendarStore.showAllCalendars = isChecked;
		}
		else if(isChecked){
			selectedItems.add(items[which]);
		}
		else if(selectedItems.contains((items[which]))){
			selectedItems.remove(items[which]);
		}
	}
}
