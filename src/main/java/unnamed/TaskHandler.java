/*
 * Android Handler, bound to the constructing thread's Looper, that steps its AnimationTask on each
 * message with code 1 until a step fails. A successful step increments taskCount. A failed step
 * sets stopRequested, which blocks all later steps, and copies taskCount into currentTask. Other
 * message codes are ignored here.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

final class TaskHandler extends Handler
{ 	
	private AnimationTask owner;
	
	TaskHandler(AnimationTask animationTask)
	{
		super();
		owner = animationTask;		
	}

    @Override
    public final void handleMessage(Message message)
    {    	
    	switch(message.what)
    	{
	    	case 1:
	    	{
	    		if (!owner.stopRequested)
	    		{
	    			if (owner.advanceAnimation(true) == false)
	    			{
	    				owner.stopRequested = true;
	    				new StringBuilder("Animation Completed or error occurred. Set TaskNum(").append(owner.currentTask)
	    						.append(") to ").append(owner.taskCount);
	    				owner.currentTask = owner.taskCount;
	    			}
	    			else
	    			{
						owner.taskCount++;
	    			}
	    		}
	    		break;
	    	}
    	}
    	
        super.handleMessage(message);
    }
}
