/*
 * Encodes a literal string into a static array with the default charset, once, when the class
 * loads.
 */
package unnamed;

public final class SignatureKeyC
{
    private static final byte[] keyBytes;
    
    static
    {
        keyBytes = "SAMSUNG AMS".getBytes();
    }
}
