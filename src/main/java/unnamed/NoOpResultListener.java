/*
 * Default ResultListener for AnimationTask that ignores every result.
 */
package unnamed;

final class NoOpResultListener implements ResultListener
{
	NoOpResultListener(AnimationTask task)
	{	
	}
	
	@Override
	public final void onResult(boolean result)
	{
	}
}
