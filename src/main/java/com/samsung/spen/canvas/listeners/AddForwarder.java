package com.samsung.spen.canvas.listeners;

import com.samsung.sdraw.bh;

final class AddForwarder implements bh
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
