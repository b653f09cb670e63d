package com.samsung.spen.canvas.listeners;

import android.util.Log;

import com.samsung.sdraw.bn;

final class SettingViewForwarder implements bn
{
    SettingViewForwarder(SpenCanvasView view)
    {
        owner = view;
    }

    // Invoked when pen setting view is shown or hidden.
    @Override
    public final void b(boolean show)
    {
        Log.i("CanvasViewWrapper", "PenSettingViewShow : " + show);
        if (owner.textListenerBn != null)
            owner.textListenerBn.b(show);
    }

    // Invoked when eraser setting view is shown or hidden.
    @Override
    public final void c(boolean show)
    {
        Log.i("CanvasViewWrapper", "EraserSettingViewShow : " + show);
        if (owner.textListenerBn != null)
            owner.textListenerBn.c(show);
    }

    // Invoked when text setting view is shown or hidden.
    @Override
    public final void a(boolean show)
    {
        Log.i("CanvasViewWrapper", "TextSettingViewShow : " + show);
        if (owner.textListenerBn != null)
            owner.textListenerBn.a(show);
    }

    @Override
    public final void d(boolean visible)
    {
        if (owner.textListenerBn != null)
            owner.textListenerBn.d(visible);
    }

    private SpenCanvasView owner;
}
