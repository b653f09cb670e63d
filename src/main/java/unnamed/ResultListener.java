/*
 * Callback that receives a single boolean result.
 */
package unnamed;

public interface ResultListener
{	
    public void onResult(boolean f);
}
