/*
 * Default ProgressCallback for ProgressTask that ignores every progress and done notification.
 */
package unnamed;

final class NoOpProgressCallback implements ProgressCallback
{
	NoOpProgressCallback(ProgressTask progressTask)
	{	
	}
	
	@Override
	public final void onProgress(int percent)
    {
    }
    
    @Override
    public final void onDone(boolean done)
    {
    }
}
