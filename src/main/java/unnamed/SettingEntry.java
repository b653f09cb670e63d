/*
 * Base for keyed settings: subclasses set key, and the store argument is not kept.
 */
package unnamed;

public abstract class SettingEntry
{  
    protected String key = null;
    
    public SettingEntry(SettingsStore settingsStore)
    {  
    } 
}
