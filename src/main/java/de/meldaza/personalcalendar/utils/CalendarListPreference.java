/*
 * A ListPreference for choosing a calendar whose stored value is the entry value joined to the
 * account name with '%', so the same calendar id under two accounts stays distinct. It keeps its
 * own entries and entry values plus a parallel list of CalendarAccount details. setEntryDetails
 * must supply that list before the dialog opens, because index lookups read account names from it.
 * The dialog shows a custom adapter with single-choice rows and no positive button, and on a
 * positive close the chosen index is turned back into the combined value and persisted.
 */
package de.meldaza.personalcalendar.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.util.ArrayList;

import unnamed.CalendarAccount;
import unnamed.ResourceIds;

public class CalendarListPreference extends ListPreference {   	
	private CharSequence[] entries;
  	
  	private CharSequence[] entryValues;
  	
  	private ArrayList entryDetails;
  	private String value; 
  	/**
  	 * Index of the selected row, set from the stored value when the dialog is built and read when
  	 * it closes; -1 means no match.
  	 */
  	int clickedIndex;

  	public CalendarListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPersistent(true);
	}
  	
  	public CalendarListPreference(Context context) {
		super(context);
		setPersistent(true);
	}
     
  	@Override
  	public void setEntries(CharSequence[] entries){  
  	   			this.entries = entries;  		
  	   		}
     
  	@Override
  	public void setEntries(int entriesResId){  		
  		setEntries(getContext().getResources().getTextArray(entriesResId));
  	}
     
  	@Override
  	public CharSequence[] getEntries()
  	{  		
  		return entries;  	
  	}

  
  	@Override
  	public void setEntryValues(CharSequence[] entryValues){
     	this.entryValues = entryValues;
  	}
  
  	@Override
  	public void setEntryValues(int entryValuesResId){
     	setEntryValues(getContext().getResources().getTextArray(entryValuesResId));
  	}
  
  	@Override
  	public CharSequence[] getEntryValues(){
     	return entryValues;
  	}
  
  	@Override
  	public void setValue(String value){
     	// Stores and persists the value without calling the superclass setter.
     	this.value = value;
     	persistString(value);
  	}
  
  	/**
  	 * Example: "7%work" splits into value "7" and account "work"; the scan from the last entry
  	 * down returns the highest index whose entry value is "7" and whose CalendarAccount has
  	 * accountName "work". A value without '%' matches on the entry value alone. Returns -1 for
  	 * null or no match, and entryDetails must hold a CalendarAccount at every index checked.
  	 */
  	@Override
    public int findIndexOfValue(String value){
  		
    	String accountName = "";
    	
  		if (value != null){
    		
  			//A value may carry the account name after '%'
    		int pos = value.lastIndexOf('%');
    		boolean isAccount = false;
    		if (pos >= 0){    			
    			isAccount = true;
    			accountName = value.substring(pos + 1);
    			value = value.substring(0, pos);
    		}     		  
    	 
  	 	if (value != null && entryValues != null){
  			for (int i = entryValues.length - 1; i >= 0; i--){  					
  					if (entryValues[i].equals(value) && (((CalendarAccount)entryDetails.get(i)).accountName.equals(accountName) || !isAccount))					
  						return i;  				
  				}  			
  			} 		
  		}  	 
  	    return -1;
  	}

  	@Override
  	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
  	{
  		// Both arrays must be set before the dialog is built, because the index lookup and the
  		// adapter rely on them.
  		if (entries == null || entryValues == null){
  			throw new IllegalStateException(
  					"ListPreference requires an entries array and an entryValues array.");
  		}

  		// get the current selected value (and find the associated index) 
  		clickedIndex = findIndexOfValue(value);
  	 
  		// build the adapter with the calendars, current index, and with this
  		// object as the click listener
  		CalendarListAdapter adapter = new CalendarListAdapter(this.getContext(),
  				ResourceIds.calendarListItem, entryDetails, clickedIndex);
  			  		  		 
  		
  		// A clickedIndex of -1 shows no row checked.
  		builder.setSingleChoiceItems(adapter, clickedIndex,
  				new CalendarRadioListener(this, adapter));
  	 
  		 
  		// no positive button
  		builder.setPositiveButton(null, null);
  	}

  	@Override
  	protected void onDialogClosed(boolean positiveResult){
  		super.onDialogClosed(positiveResult);
     
  		// On a negative close or without a valid index nothing is stored, and callChangeListener
  		// can still reject the new value.
  		if (positiveResult && clickedIndex >= 0 && entryValues != null){
  			// Example: entry value "7" with account "work" is stored as "7%work", the form
  			// findIndexOfValue splits again.
  			String value = entryValues[clickedIndex].toString() + '%' + ((CalendarAccount)entryDetails.get(clickedIndex)).accountName; 

  			if (callChangeListener(value)){
  				setValue(value);
  			}
  		}
  	}

  	public final void setEntryDetails(ArrayList calendarDetails){
  		entryDetails = calendarDetails;
  	}
  
  	@Override
	protected Object onGetDefaultValue(TypedArray a, int index){
 		return a.getString(index);
  	}
  
  	@Override
  	protected void onSetInitialValue(boolean restoreValue, Object defaultValue){
     	// When restoring, the current value field is the fallback for getPersistedString.
     	setValue(restoreValue ? getPersistedString(value) : (String) defaultValue);
  	}
}
