/*
 * Accepts mode changes through onModeChanged and ignores them; the view argument is not stored.
 */
package com.samsung.spen.canvas.listeners;

import com.samsung.sdraw.ModeChangedListener;

final class EmptyCanvasListener implements ModeChangedListener
{
    EmptyCanvasListener(SpenCanvasView view)
    {
    }

    @Override
    public final void onModeChanged(int base)
    {
    }
}
