/*
 * Setters for the four listener slots of a task; AnimationTask replaces its defaults with whatever
 * is passed in.
 */
package unnamed;

public interface TaskListenerSetter
{  
    public void setProgressListener(AnimationListener progressListener);
    public void setStateListener(StateListener stateListener);
    public void setResultListener(ResultListener resultListener);
    public void setEventListener(TaskEventListener eventListener);
}
