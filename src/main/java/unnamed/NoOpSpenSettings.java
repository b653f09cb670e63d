package unnamed;

final class NoOpSpenSettings implements com.samsung.spen.canvas.listeners.PenCanvasControl
{	
	NoOpSpenSettings(CanvasSettingsWrapper settingsWrapper)
	{	
	}
	
    @Override
    public final int getMode()
    {
        return 0;
    }
    
    @Override
    public final boolean isRotationEnabled()
    {
        return false;
    }
    
    @Override
    public final boolean isZoomEnabled()
    {
        return false;
    }
    
    @Override
    public final boolean setFillEnabled(boolean f)
    {
        return false;
    }
    
    @Override
    public final void setEditable(boolean f)
    {
    }
    
    @Override
    public final void setZoomEnabled(boolean f)
    {
    }
    
    @Override
    public final boolean isToolSupported(int tool)
    {
        return false;
    }
    
    @Override
    public final void setSelectionEnabled(boolean f)
    {
    }
    
    @Override
    public final boolean setSnapEnabled(boolean f)
    {
        return false;
    }
    
    @Override
    public final boolean isEraserEnabled()
    {
        return false;
    }
    
    @Override
    public final void setCropEnabled(boolean f)
    {
    }
    
    @Override
    public final boolean isTextEnabled()
    {
        return false;
    }
    
    @Override
    public final void setGridVisible(boolean f)
    {
    }
    
    @Override
    public final void setPanEnabled(boolean f)
    {
    }
    
    @Override
    public final void setLayerVisible(boolean f)
    {
    }
    
    @Override
    public final void setHistoryEnabled(boolean f)
    {
    }
    
    @Override
    public final boolean hitTest(float x, float y, boolean flag)
    {
        return false;
    }
    
    @Override
    public final void setDrawListener(SelectionListener listener)
    {
    }
    
    @Override
    public final void setTouchListener(ObjectChangeListener listener)
    {
    }
    
    @Override
    public final void setModeListener(IntListener modeListener)
    {
    }
    
    @Override
    public final void setActionListener(ActionListener listener)
    {
    }
    
    @Override
    public final void setLocked(boolean f)
    {
    }
    
    @Override
    public final void setRotationEnabled(boolean f)
    {
    }
    
    @Override
    public final void setAutoSave(boolean f)
    {
    }
}
