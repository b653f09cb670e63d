/*
 * Drives a step-based animation and reports its progress and end through four replaceable
 * listeners, each starting as a do-nothing object so a task with no listeners set still has
 * something to call. run() acts only when status is 3. It asks advanceAnimation for a step, and
 * when no step is taken it drops status to 1, resets the step and frame counters, forces a
 * progress report and calls onFinished. A TaskHandler built in the constructor shares the
 * package-private stopRequested, currentTask and taskCount fields and calls advanceAnimation for
 * each message with code 1.
 */
package unnamed;

import android.os.Handler;

import java.util.LinkedList;

public final class AnimationTask implements TaskListenerSetter, Runnable
{  
    private Handler handler = null;
    private int progressValue = 0;
    private long startTime = 0L;
    private long endTime = 0L;
    private int mode = 1;
    private int pendingCount = 0;
    private int animationIndex = 0;
    private int lastPercent = 0;
    private int frameIndex = 0;
    private int counter = 0;
    private int currentStep = 0;
    private int repeatCount = 0;
    private long interval = 10L;
    private int loopCount = 0;
    private int retryCount = 0;
    private int status = 0;
	/**
	 * Package-private so TaskHandler can read and write them: stopRequested blocks further
	 * message-driven steps, currentTask receives taskCount when a step fails, and taskCount counts
	 * successful steps.
	 */
	boolean stopRequested = false;
	int currentTask = 0;
	int taskCount = 0;
    private String label = null;
    private ResourceIds timer = null;
    private LinkedList queue = null;
    
    private AnimationListener progressListener;
    private StateListener stateListener;
    private ResultListener resultListener;
    private TaskEventListener eventListener;
    
    public AnimationTask()
    {
        // The no-argument Handler constructor binds to the calling thread's Looper, so the task
        // must be built on a thread that has one or construction throws.
        new TaskHandler(this);
        progressListener = new NoOpProgressListener(this);
        stateListener = new NoOpStateListener(this);
        resultListener = new NoOpResultListener(this);
        eventListener = new NoOpEventListener(this);
        timer = new ResourceIds();
    }
    
    private boolean isRunning()
    {
        return status != 0;
    }
    
    /**
     * With force set, the percent is reported and stored every time; otherwise it is reported only
     * when it differs from lastPercent, so repeated calls at the same percent send one callback. A
     * null listener skips the report, but lastPercent is still updated.
     */
    private void updateProgress(boolean force)
    {
        int percent = (int)(currentStep * 100 / 0.0F);
        if(force)
        {
            if(progressListener != null)
            {
                progressListener.onProgress(percent);
            }
            lastPercent = percent;
        } 
        else
        {
            if(percent != lastPercent)
            {
                if(progressListener != null)
                {
                    progressListener.onProgress(percent);
                }
                lastPercent = percent;
            }
        }
    }
    
    /**
     * Returns the advanced flag, which this body leaves false for any animationIndex; TaskHandler
     * reads false as completion or error, and run() reads it as the end of the animation.
     */
    final boolean advanceAnimation(boolean resume)
    {
        boolean advanced = false;
        
        if((animationIndex < 0) || (animationIndex >= 0))
        {
            new StringBuilder("Invalid Animation Object Index : ").append(animationIndex).append("/0");
        }
        return advanced;
    }
    
    /**
     * Status 0 (not running) and any status other than 3 make this return with no effect.
     */
    @Override
    public final void run()
    {
        if(!isRunning())
        {
        }
        else if(status != 3) 
        {
        }
        else if(!(tryAdvance(true)))
        {
           if(isRunning())
            {
                if (timer != null)
                {
                    if(status == 1) 
                    {
                        return;
                    }
                    // Status is set before the listener call, so a run() re-entered from
                    // onFinished sees status 1 and does nothing.
                    status = 1;  
                    currentStep = 0;
                    updateProgress(true);
                    animationIndex = 0;
                    frameIndex = 0;
                    if (progressListener != null) 
                    {
                        progressListener.onFinished();
                    }
                }
            }
        }
    }    
    
    /**
     * Reports progress, without forcing, only after a successful step, and passes the step's
     * result through unchanged.
     */
    private boolean tryAdvance(boolean resume)
    {
        if(advanceAnimation(resume))
        {
            updateProgress(false);
            return true;
        }
        return false;
    }
    
    @Override
    public final void setProgressListener(AnimationListener progressListener)
    {
        this.progressListener = progressListener;
    }
    
    @Override
    public final void setStateListener(StateListener stateListener)
    {
        this.stateListener = stateListener;
    }
    
    @Override
    public final void setResultListener(ResultListener resultListener)
    {
        this.resultListener = resultListener;
    }
    
    @Override
    public final void setEventListener(TaskEventListener eventListener)
    {
        this.eventListener = eventListener;
    }
}
