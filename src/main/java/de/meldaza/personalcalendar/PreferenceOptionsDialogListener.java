package de.meldaza.personalcalendar;

import android.app.AlertDialog;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import unnamed.ResourceIds;
import unnamed.StringIds;

/**
 * Creates options menu for clicked category preferences
 */
final class PreferenceOptionsDialogListener implements Preference.OnPreferenceClickListener 
{
  /**
   * The preference activity used as parent for created view
   */
  final CalendarPreferencesActivity activity;

  /**
   * The preference screen that is listed
   */
  final PreferenceScreen screen;
    
  /**
   * Instantiates a new preference options dialog with specified content
   * @param act the parent preferences activity
   * @param scr the preference screen
   */  
  PreferenceOptionsDialogListener(CalendarPreferencesActivity act, PreferenceScreen scr) 
  {
    activity = act;
    screen = scr;
  }
  @Override
  public final boolean onPreferenceClick(Preference preference) 
  {
    String[] itemTexts = activity.getResources().getStringArray(ResourceIds.preferenceOptionItems);
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(activity.getResources().getString(StringIds.preferenceOptionsTitle)); 
    builder.setItems(itemTexts, new PreferenceOptionsClickListener(this, preference));
    AlertDialog levelDialog = builder.create();      
    levelDialog.show();   
    return false;
  }
}
