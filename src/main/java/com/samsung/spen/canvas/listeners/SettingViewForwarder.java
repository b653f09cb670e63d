package com.samsung.spen.canvas.listeners;

import android.util.Log;

import com.samsung.sdraw.SettingViewShowListener;

final class SettingViewForwarder implements SettingViewShowListener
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
        if (owner.settingViewListener != null)
            owner.settingViewListener.b(show);
    }

    // Invoked when eraser setting view is shown or hidden.
    @Override
    public final void c(boolean show)
    {
        Log.i("CanvasViewWrapper", "EraserSettingViewShow : " + show);
        if (owner.settingViewListener != null)
            owner.settingViewListener.c(show);
    }

    // Invoked when text setting view is shown or hidden.
    @Override
    public final void a(boolean show)
    {
        Log.i("CanvasViewWrapper", "TextSettingViewShow : " + show);
        if (owner.settingViewListener != null)
            owner.settingViewListener.a(show);
    }

    @Override
    public final void d(boolean visible)
    {
        if (owner.settingViewListener != null)
            owner.settingViewListener.d(visible);
    }

    private SpenCanvasView owner;
}
