/*
 * Implements CanvasSettings by forwarding each call to a PenCanvasControl delegate and returning
 * its result unchanged. The delegate starts as NoOpSpenSettings, so until setDelegate installs
 * another control every boolean query returns false, getMode returns 0 and the setters have no
 * effect. Method names here differ from the ones they forward to, so any change must follow the
 * mapping written in each body.
 */
package unnamed;

import android.content.Context;

public final class CanvasSettingsWrapper implements CanvasSettings
{
    private boolean locked = false;
    /**
     * Stays non-null unless setDelegate is given null, after which every forwarding call throws
     * NullPointerException.
     */
    private com.samsung.spen.canvas.listeners.PenCanvasControl delegate = new NoOpSpenSettings(this);
    private boolean historyEnabled = true;
    
    public CanvasSettingsWrapper(Context context, int width, int height, boolean historyEnabled)
    {
        // Only historyEnabled is kept; it is sent to the delegate later by applyHistory, not here.
        this.historyEnabled = historyEnabled;
    }
    
    @Override
    public final boolean processPointer(float x, float y, boolean f)
    {
        return delegate.moveCanvas(x, y, f);
    }
    
    @Override
    public final boolean checkOption(boolean f)
    {
        return delegate.cancelMultiTouch(f);
    }
    
    @Override
    public final boolean isActive()
    {
        return delegate.isPanningEnabled();
    }
    
    @Override
    public final int getMode()
    {
        return delegate.getMode();
    }
    
    /**
     * Passes level as the tool argument of changeMode and returns changeMode's result.
     */
    @Override
    public final boolean supportsLevel(int level)
    {
        return delegate.changeMode(level);
    }
    
    @Override
    public final void setHoverEnabled(boolean f)
    {
        delegate.enableDropper(f);
    }
    
    @Override
    public final void setOverlayEnabled(boolean f)
    {
        delegate.enableZoom(f);
    }
    
    @Override
    public final void setEraseMode(boolean f)
    {
        delegate.showEraserCursor(f);
    }
    
    @Override
    public final boolean isReady()
    {
        return delegate.isDropperEnabled();
    }
    
    @Override
    public final void activate(boolean f)
    {
        delegate.setFingerDrawingEnabled(f);
    }
    
    @Override
    public final boolean tryApply(boolean f)
    {
        return delegate.enablePanning(f);
    }
    
    @Override
    public final void setSmoothing(boolean f)
    {
        delegate.setAntiAliasingEnabled(f); 
    }
    
    @Override
    public final void setPressureEnabled(boolean f)
    {
        delegate.enableHistoricalEvents(f);
    }
    
    @Override
    public final void setTiltEnabled(boolean f)
    {
        delegate.enableTextLongClickSelect(f);
    }
    
    @Override
    public final void setLaserEnabled(boolean f)
    {
        delegate.enableLongPressStrokeRemoval(f);
    }
    
    /**
     * Sends the flag fixed at construction, so repeated calls always send the same value.
     */
    @Override
    public final void applyHistory()
    {
        delegate.enableHistoricalOperation(this.historyEnabled);
    }
    
    @Override
    public final void setRecordEnabled(boolean f)
    {
        delegate.enableTouchEventDispatch(f);
    }
    
    /**
     * Returns the delegate's undo result.
     */
    @Override
    public final boolean hasSelection()
    {
        return delegate.performUndo();
    }
    
    /**
     * Returns the delegate's redo result.
     */
    @Override
    public final boolean isDirty()
    {
        return delegate.performRedo();
    }
    
    /**
     * Comes from ResultListener; the boolean is forwarded as the selection switch.
     */
    @Override
    public final void onResult(boolean f)
    {
        delegate.enableSelection(f);
    }
    
    @Override
    public final void setInputListener(IntListener listener)
    {
        delegate.setAddListener(listener);
    }
    
    @Override
    public final void setOutputListener(ActionListener listener)
    {
        delegate.setListListener(listener);
    }
    
    @Override
    public final void setUndoListener(ObjectChangeListener listener)
    {
        delegate.setChangeListener(listener);
    }
    
    @Override
    public final void setDelegate(com.samsung.spen.canvas.listeners.PenCanvasControl control)
    {
        delegate = control;
    }
}
