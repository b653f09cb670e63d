/*
 * Progress side of a task: it takes a progress callback and a view event handler, passes a status
 * flag on, and answers a check on two ints. It extends StateListener.
 */
package unnamed;

import com.samsung.spen.canvas.listeners.ViewEventHandler;

public interface ProgressController extends StateListener
{
    public void setProgressCallback(ProgressCallback progressCallback);
    
    public void setSettingsCallback(ViewEventHandler settingsCallback);
    
    public void notifyStatus(boolean status);
    
    public boolean checkPoint(int threadId, int actionId);
}
