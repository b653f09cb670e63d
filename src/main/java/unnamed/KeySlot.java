/*
 * Slot object whose constructor takes its KeyManager and keeps nothing.
 */
package unnamed;

public final class KeySlot
{  
    public KeySlot(KeyManager keyManager)
    {  
    }
}
