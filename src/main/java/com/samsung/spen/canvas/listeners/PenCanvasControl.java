/*
 * Declares what a pen canvas offers callers: mode queries, undo and redo, listener setters for
 * selection, values, actions and object changes, and toggles for dropper, zoom, panning,
 * selection, touch handling, the eraser cursor and history behavior.
 */
package com.samsung.spen.canvas.listeners;

import unnamed.ActionListener;
import unnamed.IntListener;
import unnamed.ObjectChangeListener;
import unnamed.SelectionListener;

public abstract interface PenCanvasControl
{
    boolean isPanningEnabled();

    boolean isDropperEnabled();

    int getMode();

    /**
     * Undo and redo return a boolean result, as do moveCanvas, changeMode, enablePanning and
     * cancelMultiTouch; the other toggles return nothing.
     */
    boolean performUndo();

    boolean performRedo();

    void setItemList(SelectionListener listener);

    void setAddListener(IntListener listener);

    void setListListener(ActionListener listener);

    void setChangeListener(ObjectChangeListener listener);

    boolean moveCanvas(float x, float y, boolean touch);

    boolean changeMode(int tool);

    void enableDropper(boolean editable);

    void enableZoom(boolean enabled);

    boolean enablePanning(boolean enabled);

    void enableSelection(boolean enabled);

    boolean cancelMultiTouch(boolean enabled);

    void showEraserCursor(boolean enabled);

    void setFingerDrawingEnabled(boolean visible);

    void setAntiAliasingEnabled(boolean enabled);

    void enableHistoricalEvents(boolean visible);

    void enableTextLongClickSelect(boolean enabled);

    void enableLongPressStrokeRemoval(boolean locked);

    void enableHistoricalOperation(boolean enabled);

    void enableTouchEventDispatch(boolean enabled);
}
