/*
 * Keeps string and int settings in one insertion-ordered list that is created on the first put.
 * Lookups scan the list in order and match on both entry type and key, so one key can hold a
 * string and an int at once without conflict. A put on an existing key swaps in a new entry at the
 * same position; otherwise the new entry is appended.
 */
package unnamed;

import java.util.Iterator;
import java.util.LinkedList;

public final class SettingsStore
{
    private LinkedList entries = null;
    
    public final boolean putString(String key, String value)
    {
        // A null key or null value is refused with false and nothing is stored.
        if((key == null) || (value == null))
        {
            return false;
        }
        if(entries == null)
        {
            entries = new LinkedList();
        }
        StringSettingEntry entry;
        Iterator it = entries.iterator();
        int index = 0;
        SettingEntry se;
        for(; it.hasNext();)
        {
            se = (SettingEntry)it.next();
            // Entries of the other type with the same key are skipped; index tracks the iterator
            // position so set() replaces the entry in place, and the immediate return means the
            // iterator is not used after the change.
            if((se instanceof StringSettingEntry) && (se.key.equals(key)))
            {
                entry = new StringSettingEntry(this, key, value);
                entries.set(index, entry);
                return true;
            }
            index++;
        }
        entry = new StringSettingEntry(this, key, value);
        // LinkedList.add returns true, so a put fails only on null input.
        return entries.add(entry);
    }
    
    public final String getString(String key, String def)
    {
        SettingEntry entry;
        // A null key, or a store that has never been written, returns def.
        if((key != null) && (entries != null))
        {
            Iterator it = entries.iterator();
            for(; it.hasNext();)
            {
                entry = (SettingEntry)it.next();
                if((entry instanceof StringSettingEntry) && (entry.key.equals(key)))
                {
                    return ((StringSettingEntry)entry).stringValue;
                }
            }
        }
        return def;
    }
    
    public final boolean putInt(String key, int value)
    {
        // Only the key is checked, since an int value cannot be null.
        if((key == null))
        {
            return false;
        }
        if(entries == null)
        {
            entries = new LinkedList();
        }
        Iterator it = entries.iterator();
        int index = 0;
        SettingEntry entry;
        for(; it.hasNext();)
        {
            entry = (SettingEntry)it.next();
            if((entry instanceof IntSettingEntry) && (entry.key.equals(key)))
            {
                IntSettingEntry intEntry = new IntSettingEntry(this, key, value);
                entries.set(index, intEntry);
                return true;
            }
            index++;
        }
        IntSettingEntry intEntry = new IntSettingEntry(this, key, value);
        return entries.add(intEntry);
    }
    
    /**
     * Example: after putInt("a", 1) and putString("a", "x"), getInt("a", 0) gives 1 and
     * getString("a", null) gives "x".
     */
    public final int getInt(String key, int def)
    {
        SettingEntry entry;
        if((key != null) && (entries != null))
        {
            Iterator it = entries.iterator();
            for(; it.hasNext();)
            {
                entry = (SettingEntry)it.next();
                if((entry instanceof IntSettingEntry) && (entry.key.equals(key)))
                {
                    return ((IntSettingEntry)entry).intValue;
                }
            }
        }
        return def;
    }
}
