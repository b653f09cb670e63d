/*
 * Each construction rewrites a shared 4-byte static array with three literal bytes followed by
 * 0xEE.
 */
package unnamed;

public final class SignatureKeyB
{
    private static final byte[] keyBytes;
    
    static
    {
        keyBytes = new byte[4];
    }
    
    public SignatureKeyB()
    {
        System.arraycopy("AMS".getBytes(), 0, keyBytes, 0, 3);
        keyBytes[3] = (byte)0xEE;
    }
}
