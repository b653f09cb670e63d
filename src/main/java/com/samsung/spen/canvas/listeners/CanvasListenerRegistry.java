/*
 * Declares one contract that joins CanvasController, PenCanvasControl and ViewEventHandler with
 * setters for the library item, mode, matrix and item event listeners.
 */
package com.samsung.spen.canvas.listeners;

import com.samsung.sdraw.ModeChangedListener;

import unnamed.CanvasMatrixListener;
import unnamed.ItemEventListener;
import unnamed.LibraryItemListener;

public abstract interface CanvasListenerRegistry extends CanvasController, PenCanvasControl, ViewEventHandler
{
    void setLibraryItemListener(LibraryItemListener listener);

    void setModeListener(ModeChangedListener listener);

    void setMatrixListener(CanvasMatrixListener listener);

    void setItemEventListener(ItemEventListener listener);
}
