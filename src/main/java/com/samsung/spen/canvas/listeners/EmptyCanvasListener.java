package com.samsung.spen.canvas.listeners;

import com.samsung.sdraw.bl;

final class EmptyCanvasListener implements bl
{
    EmptyCanvasListener(SpenCanvasView view)
    {
    }

    @Override
    public final void a(int base)
    {
    }
}
