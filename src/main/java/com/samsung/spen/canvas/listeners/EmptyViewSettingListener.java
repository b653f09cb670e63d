/*
 * Provides all four SettingViewShowListener callbacks, b, a, c and d, as empty methods, so each
 * visibility flag is received and dropped.
 */
package com.samsung.spen.canvas.listeners;

import com.samsung.sdraw.SettingViewShowListener;

final class EmptyViewSettingListener implements SettingViewShowListener
{
    EmptyViewSettingListener(SpenCanvasView view)
    {
    }

    @Override
    public final void b(boolean visible)
    {
    }

    @Override
    public final void a(boolean visible)
    {
    }

    @Override
    public final void c(boolean visible)
    {
    }

    @Override
    public final void d(boolean visible)
    {
    }
}
