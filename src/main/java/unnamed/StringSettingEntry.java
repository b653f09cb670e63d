/*
 * Keyed string value held by SettingsStore; putString swaps in a new entry rather than changing
 * stringValue.
 */
package unnamed;

public final class StringSettingEntry extends SettingEntry
{
    String stringValue;
    
    public StringSettingEntry(SettingsStore settingsStore, String key, String value)
    {
        super(settingsStore);
        this.key = key;
        stringValue = value;
    }
}
