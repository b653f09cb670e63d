/*
 * Receives item change events with their selection flag and ignores them; the view argument is not
 * stored.
 */
package com.samsung.spen.canvas.listeners;

import unnamed.ItemEventListener;
import unnamed.LibraryItem;

final class ViewScalingSeekListener implements ItemEventListener
{
    ViewScalingSeekListener(SpenCanvasView view)
    {
    }

    @Override
    public final void onItemChanged(LibraryItem item, boolean selected)
    {
    }
}
