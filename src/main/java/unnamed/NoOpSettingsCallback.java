/*
 * Default ViewEventHandler for ProgressTask: resizeCanvas returns false and the other methods do
 * nothing, so checkPoint reports false until setSettingsCallback installs another handler.
 */
package unnamed;

import com.samsung.spen.canvas.listeners.ViewEventHandler;

final class NoOpSettingsCallback implements ViewEventHandler
{
	NoOpSettingsCallback(ProgressTask task)
	{	
	}
	
	@Override
	public final boolean resizeCanvas(int first, int second)
	{
		return false;
	}
	
	@Override
	public final void enableCustomClearAll(boolean busy)
	{
	}
	
	@Override
	public final void syncObjects()
	{
	}
}
