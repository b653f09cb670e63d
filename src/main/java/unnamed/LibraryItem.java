package unnamed;

import java.util.HashMap;

/** An item kept for an object of the S Pen canvas, with string extras. */
public abstract class LibraryItem
{
    private final HashMap<String, String> extras = new HashMap<String, String>();

    public String getString(String key, String defaultValue)
    {
        String value = extras.get(key);
        return value != null ? value : defaultValue;
    }

    public void putExtra(String key, String value)
    {
        extras.put(key, value);
    }
}
