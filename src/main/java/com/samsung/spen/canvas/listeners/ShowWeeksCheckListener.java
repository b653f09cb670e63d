/*
 * Implements LibraryItemListener with empty item callbacks and a fixed answer to image fill
 * checks, so library events are accepted without effect.
 */
package com.samsung.spen.canvas.listeners;

import unnamed.ImageLibraryItem;
import unnamed.LibraryItem;
import unnamed.LibraryItemListener;

final class ShowWeeksCheckListener implements LibraryItemListener
{
    ShowWeeksCheckListener(SpenCanvasView view)
    {
    }

    @Override
    public final void onItemAdded(LibraryItem itemRef, boolean created, boolean selected)
    {
    }

    @Override
    public final void onItemAddedChecked(LibraryItem itemRef, boolean created, boolean selected, boolean sprite)
    {
    }

    @Override
    public final void onItemUpdated(LibraryItem updatedItem, boolean added, boolean fillOrFree)
    {
    }

    @Override
    public final void onItemInserted(LibraryItem item, boolean targetBack)
    {
    }

    @Override
    public final boolean canFillWithImage(ImageLibraryItem item)
    {
        // Always false, so any caller asking this listener whether an image item may fill a stroke
        // is refused.
        return false;
    }

    @Override
    public final void onLibraryToggled(boolean cleared)
    {
    }
}
