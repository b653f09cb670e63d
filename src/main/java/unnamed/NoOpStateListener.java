/*
 * Default StateListener for AnimationTask; the task argument is not kept.
 */
package unnamed;

final class NoOpStateListener implements StateListener
{
	NoOpStateListener(AnimationTask task)
	{	
	}
}
