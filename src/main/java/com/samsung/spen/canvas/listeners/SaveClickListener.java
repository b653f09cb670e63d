/*
 * Receives an integer through onValueChanged and ignores it; the view argument is not stored.
 */
package com.samsung.spen.canvas.listeners;

import unnamed.IntListener;

final class SaveClickListener implements IntListener
{
    SaveClickListener(SpenCanvasView view)
    {
    }

    @Override
    public final void onValueChanged(int savedFIle)
    {
    }
}
