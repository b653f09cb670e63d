/*
 * Package-private object built by ProgressTask; its constructor keeps nothing.
 */
package unnamed;

final class ProgressLink
{	
	ProgressLink(ProgressTask task)
	{	
	}	
}
