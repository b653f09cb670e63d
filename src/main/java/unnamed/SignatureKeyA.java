/*
 * Each construction rewrites a shared 12-byte static array with three literal bytes, two 0xFF
 * bytes, then seven literal bytes.
 */
package unnamed;

public final class SignatureKeyA
{
    private static final byte[] keyBytes;
    
    static
    {
        keyBytes = new byte[12];
    }
    
    public SignatureKeyA()
    {
        System.arraycopy("AMS".getBytes(), 0, keyBytes, 0, 3);
        keyBytes[3] = (byte)0xFF; 
        keyBytes[4] = (byte)0xFF;
        System.arraycopy("Samsung".getBytes(), 0, keyBytes, 5, 7);
    }
}
