/*
 * Forwards both long-press callbacks to the owning view's changeListener: a(float, float) becomes
 * onObjectMoved with the same deltas, and a() becomes onObjectChanged.
 */
package com.samsung.spen.canvas.listeners;

import com.samsung.sdraw.LongPressListener;

final class ChangeForwarder implements LongPressListener
{
    ChangeForwarder(SpenCanvasView view)
    {
        owner = view;
    }

    @Override
    public final void a(float deltaX, float deltaY)
    {
        // The field is read on every call, so a listener set or cleared on the view later takes
        // effect here.
        if (owner.changeListener != null)
            owner.changeListener.onObjectMoved(deltaX, deltaY);
    }

    @Override
    public final void a()
    {
        if (owner.changeListener != null)
            owner.changeListener.onObjectChanged();
    }

    private SpenCanvasView owner;
}
