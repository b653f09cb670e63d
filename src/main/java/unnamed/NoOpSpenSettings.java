/*
 * Inert PenCanvasControl that CanvasSettingsWrapper uses until setDelegate supplies another. Each
 * boolean query answers false and getMode answers 0. Each setter and enable method ignores its
 * argument, so no call has a side effect and repeated calls give the same answers.
 */
package unnamed;

final class NoOpSpenSettings implements com.samsung.spen.canvas.listeners.PenCanvasControl
{	
	NoOpSpenSettings(CanvasSettingsWrapper settingsWrapper)
	{	
	}
	
    @Override
    public final int getMode()
    {
        // Zero is the mode that every caller of the wrapper sees while this default is installed.
        return 0;
    }
    
    @Override
    public final boolean performRedo()
    {
        return false;
    }
    
    @Override
    public final boolean performUndo()
    {
        return false;
    }
    
    /**
     * The switch has no effect here; the wrapper's tryApply passes this false back to its caller.
     */
    @Override
    public final boolean enablePanning(boolean f)
    {
        return false;
    }
    
    @Override
    public final void enableDropper(boolean f)
    {
    }
    
    @Override
    public final void enableZoom(boolean f)
    {
    }
    
    @Override
    public final boolean changeMode(int tool)
    {
        return false;
    }
    
    @Override
    public final void enableSelection(boolean f)
    {
    }
    
    @Override
    public final boolean cancelMultiTouch(boolean f)
    {
        return false;
    }
    
    @Override
    public final boolean isPanningEnabled()
    {
        return false;
    }
    
    @Override
    public final void showEraserCursor(boolean f)
    {
    }
    
    @Override
    public final boolean isDropperEnabled()
    {
        return false;
    }
    
    @Override
    public final void setFingerDrawingEnabled(boolean f)
    {
    }
    
    @Override
    public final void setAntiAliasingEnabled(boolean f)
    {
    }
    
    @Override
    public final void enableHistoricalEvents(boolean f)
    {
    }
    
    @Override
    public final void enableTextLongClickSelect(boolean f)
    {
    }
    
    /**
     * The coordinates are ignored; the wrapper's processPointer returns this false.
     */
    @Override
    public final boolean moveCanvas(float x, float y, boolean flag)
    {
        return false;
    }
    
    @Override
    public final void setItemList(SelectionListener listener)
    {
    }
    
    /**
     * Listeners passed to these setters are dropped, so this default never raises change, add or
     * list events.
     */
    @Override
    public final void setChangeListener(ObjectChangeListener listener)
    {
    }
    
    @Override
    public final void setAddListener(IntListener modeListener)
    {
    }
    
    @Override
    public final void setListListener(ActionListener listener)
    {
    }
    
    @Override
    public final void enableLongPressStrokeRemoval(boolean f)
    {
    }
    
    @Override
    public final void enableHistoricalOperation(boolean f)
    {
    }
    
    @Override
    public final void enableTouchEventDispatch(boolean f)
    {
    }
}
