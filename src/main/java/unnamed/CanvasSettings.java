/*
 * Contract for toggling pen canvas behaviour and passing its listeners to a replaceable control.
 * It also brings in onResult from ResultListener, and isReady, isActive and getMode from
 * StatusProvider.
 */
package unnamed;

public interface CanvasSettings extends ResultListener, StatusProvider
{
    /**
     * Replaces the control that every other method here acts on.
     */
    public void setDelegate(com.samsung.spen.canvas.listeners.PenCanvasControl popupControl);
    
    public void setSmoothing(boolean f);
    
    public boolean processPointer(float x, float y, boolean f);
    
    public boolean checkOption(boolean f);  
    
    public void setInputListener(IntListener inputListener);
    
    public void setOutputListener(ActionListener outputListener);
    
    public void setUndoListener(ObjectChangeListener undoListener);
    
    /**
     * Redeclared from StatusProvider, so a single implementation satisfies both interfaces.
     */
    @Override
    public boolean isActive();
    
    public void applyHistory();
    
    public boolean tryApply(boolean f);
    
    public void setHoverEnabled(boolean f);
    
    public void setOverlayEnabled(boolean f);
    
    public void setEraseMode(boolean f);
    
    public void setPressureEnabled(boolean f);
    
    public void setTiltEnabled(boolean f);
    
    public void setLaserEnabled(boolean f);
    
    public void setRecordEnabled(boolean f);
    
    public boolean hasSelection();
    
    public boolean isDirty();
    
    public void activate(boolean f);
    
    public boolean supportsLevel(int level);
}
