/*
 * Keyed int value held by SettingsStore; putInt swaps in a new entry rather than changing
 * intValue.
 */
package unnamed;

public final class IntSettingEntry extends SettingEntry
{  
    int intValue;
    
    public IntSettingEntry(SettingsStore settingsStore, String key, int value)
    {
        super(settingsStore);
        this.key = key;
        intValue = value;
    }
}
