package unnamed;

import android.content.Context;

public final class CanvasSettingsWrapper implements CanvasSettings
{
    private boolean locked = false;
    private com.samsung.spen.canvas.listeners.PenCanvasControl delegate = new NoOpSpenSettings(this);
    private boolean historyEnabled = true;
    
    public CanvasSettingsWrapper(Context context, int width, int height, boolean historyEnabled)
    {
        this.historyEnabled = historyEnabled;
    }
    
    @Override
    public final boolean processPointer(float x, float y, boolean f)
    {
        return delegate.hitTest(x, y, f);
    }
    
    @Override
    public final boolean checkOption(boolean f)
    {
        return delegate.setSnapEnabled(f);
    }
    
    @Override
    public final boolean isActive()
    {
        return delegate.isEraserEnabled();
    }
    
    @Override
    public final int getMode()
    {
        return delegate.getMode();
    }
    
    @Override
    public final boolean supportsLevel(int level)
    {
        return delegate.isToolSupported(10);
    }
    
    @Override
    public final void setHoverEnabled(boolean f)
    {
        delegate.setEditable(f);
    }
    
    @Override
    public final void setOverlayEnabled(boolean f)
    {
        delegate.setZoomEnabled(f);
    }
    
    @Override
    public final void setEraseMode(boolean f)
    {
        delegate.setCropEnabled(f);
    }
    
    @Override
    public final boolean isReady()
    {
        return delegate.isTextEnabled();
    }
    
    @Override
    public final void activate(boolean f)
    {
        delegate.setGridVisible(true);
    }
    
    @Override
    public final boolean tryApply(boolean f)
    {
        return delegate.setFillEnabled(f);
    }
    
    @Override
    public final void setSmoothing(boolean f)
    {
        delegate.setPanEnabled(f); 
    }
    
    @Override
    public final void setPressureEnabled(boolean f)
    {
        delegate.setLayerVisible(f);
    }
    
    @Override
    public final void setTiltEnabled(boolean f)
    {
        delegate.setHistoryEnabled(f);
    }
    
    @Override
    public final void setLaserEnabled(boolean f)
    {
        delegate.setLocked(f);
    }
    
    @Override
    public final void applyHistory()
    {
        delegate.setRotationEnabled(this.historyEnabled);
    }
    
    @Override
    public final void setRecordEnabled(boolean f)
    {
        delegate.setAutoSave(f);
    }
    
    @Override
    public final boolean hasSelection()
    {
        return delegate.isZoomEnabled();
    }
    
    @Override
    public final boolean isDirty()
    {
        return delegate.isRotationEnabled();
    }
    
    @Override
    public final void onResult(boolean f)
    {
        delegate.setSelectionEnabled(f);
    }
    
    @Override
    public final void setInputListener(IntListener listener)
    {
        delegate.setModeListener(listener);
    }
    
    @Override
    public final void setOutputListener(ActionListener listener)
    {
        delegate.setActionListener(listener);
    }
    
    @Override
    public final void setUndoListener(ObjectChangeListener listener)
    {
        delegate.setTouchListener(listener);
    }
    
    @Override
    public final void setDelegate(com.samsung.spen.canvas.listeners.PenCanvasControl control)
    {
        delegate = control;
    }
}
