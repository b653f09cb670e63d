/*
 * Reports a task's completion through a ProgressCallback and forwards status and check calls to a
 * ViewEventHandler; both start as do-nothing defaults and can be replaced.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

import com.samsung.spen.canvas.listeners.ViewEventHandler;

import java.util.LinkedList;

public final class ProgressTask implements ProgressController, Runnable
{  
	private Handler handler = null;
    private ProgressDialog progressDialog = null;
    private int tickCount = 0;
    private int progressValue = 0;
    private LinkedList pending = null;
    private int pendingCount = 0;
    private int failureCount = 0;
    private ProgressCallback progressCallback;
    private ViewEventHandler settingsCallback;
    
    public ProgressTask(Context context, int width, int height)
    {
    	new ProgressLink(this);
    	
    	progressCallback = new NoOpProgressCallback(this);
    	settingsCallback = new NoOpSettingsCallback(this);
    }
    
    @Override
    public final void notifyStatus(boolean status)
    {
        // The status flag is passed unchanged as the argument of enableCustomClearAll.
        settingsCallback.enableCustomClearAll(status);
    }
    
    @Override
    public final boolean checkPoint(int temperature, int threshold)
    {
        // Both ints go unchanged to resizeCanvas and its answer is returned; with the default
        // handler the answer is false.
        return settingsCallback.resizeCanvas(temperature, threshold);
    }
    
    /**
     * Each run reports 100 percent at most once and then signals done. Example: a first run with
     * progressValue 0 calls onProgress(100) and stores 100; a second run skips onProgress but
     * calls onDone(true) again.
     */
    @Override
    public final void run()
    {
        int i = tickCount;
        tickCount = (i + 1);
        if(tickCount != 0) 
        {  
        }
        if (100 != progressValue)
        {
            if (progressCallback != null)
            {
                progressCallback.onProgress(100);
            }
            progressValue = 100;
        }
        if (progressCallback != null)
        {
            progressCallback.onDone(true);
        }
    }    
    
    @Override
    public final void setProgressCallback(ProgressCallback progressCallback)
    {
        this.progressCallback = progressCallback;
    }
    
    @Override
    public final void setSettingsCallback(ViewEventHandler settingsCallback)
    {
        this.settingsCallback = settingsCallback;
    }
}
