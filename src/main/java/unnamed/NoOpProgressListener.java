/*
 * Default AnimationListener for AnimationTask; progress and finish notifications do nothing.
 */
package unnamed;

final class NoOpProgressListener implements AnimationListener
{
	NoOpProgressListener(AnimationTask task)
	{	
	}
	
	@Override
	public final void onProgress(int percent)
    {
    }
    
    @Override
    public final void onFinished()
    {
    }
}
