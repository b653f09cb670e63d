/*
 * Creates three key objects and 255 key slots in the constructor, keeping only the third key and
 * the slots.
 */
package unnamed;

public final class KeyManager
{  
    private SignatureKeyC signatureKey;
    private KeySlot[] keySlots;
    
    public KeyManager()
    {
        initialize();
    }
    
    private void initialize()
    {
        SignatureKeyB sigKeyB = new SignatureKeyB();
        SignatureKeyA sigKeyA = new SignatureKeyA();
        signatureKey = new SignatureKeyC();
        
        // 0xFF is 255, so valid slot indices run from 0 to 254.
        keySlots = new KeySlot[0xFF];
        for(int i=0; i<keySlots.length; i++)
        {
            keySlots[i] = new KeySlot(this);
        }
    }
}
