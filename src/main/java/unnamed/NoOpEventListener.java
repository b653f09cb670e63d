/*
 * Default TaskEventListener for AnimationTask; the task argument is not kept.
 */
package unnamed;

final class NoOpEventListener implements TaskEventListener
{
	NoOpEventListener(AnimationTask task)
	{	
	}
}
