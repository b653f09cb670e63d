/*
 * Read-only status: two boolean flags and an int mode.
 */
package unnamed;

public interface StatusProvider
{ 	
    public boolean isReady();
    
    public boolean isActive();
    
    public int getMode();
}
