/*
 * Relays the dropper color callback a(int) to the owning view's addListener as onValueChanged,
 * doing nothing while that field is null.
 */
package com.samsung.spen.canvas.listeners;

import com.samsung.sdraw.DropperColorChangeListener;

final class AddForwarder implements DropperColorChangeListener
{
    AddForwarder(SpenCanvasView view)
    {
        owner = view;
    }

    @Override
    public final void a(int base)
    {
        if (owner.addListener != null)
            owner.addListener.onValueChanged(base);
    }

    private SpenCanvasView owner;
}
