package com.samsung.spen.canvas.listeners;

import com.samsung.sdraw.bl;

import unnamed.CanvasMatrixListener;
import unnamed.ItemEventListener;
import unnamed.LibraryItemListener;

public abstract interface CanvasListenerRegistry extends CanvasController, PenCanvasControl, ViewEventHandler
{
    void setObjectListener(LibraryItemListener listener);

    void setCanvasListener(bl listener);

    void setMatrixListener(CanvasMatrixListener listener);

    void setItemListener(ItemEventListener listener);
}
