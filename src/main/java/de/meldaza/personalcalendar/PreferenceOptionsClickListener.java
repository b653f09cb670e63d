package de.meldaza.personalcalendar;

import unnamed.CalendarStore;
import android.content.DialogInterface;
import android.preference.Preference;

import de.meldaza.personalcalendar.utils.ColorPreference;

/**
 * Listens for selections in the preference options dialog
 *
 */
final class PreferenceOptionsClickListener implements DialogInterface.OnClickListener 
{
  /**
   * The used preference options dialog as parent for callback action
   */
  private PreferenceOptionsDialogListener parent;
    
  
  /**
   * Instantiates a new preference options dialog listener with specified content
   * @param prt the parent preferences options dialog
   * @param pref the preference selected
   */
  PreferenceOptionsClickListener(PreferenceOptionsDialogListener prt, Preference pref)
  {
    parent = prt;
    preference = pref;
  }
  
  /**
   * The preference being affected
   */
  private Preference preference;
  
  @Override
  public final void onClick(final DialogInterface dialog, int item) 
  {
    switch (item) {       
    case 0:    
      CalendarPreferencesActivity.showColorDialog(parent.activity, 0, (ColorPreference)preference, null);
      break;  
    case 1:       
      CalendarPreferencesActivity.showCategoryNameDialog(parent.activity, preference);
      break;    
    case 2:
      CalendarPreferencesActivity.showCategoryDefaultsDialog(parent.activity, preference);
      break;     
    case 3:
      CalendarStore.deleteCategory(parent.activity, (String) preference.getTitle());           
      parent.screen.removePreference(preference);              
      break;
    }         
  }
}
