/*
 * Turns every history change callback into listListener.onAction on the owning view, dropping both
 * flags; it does nothing while that listener is null.
 */
package com.samsung.spen.canvas.listeners;

import com.samsung.sdraw.HistoryChangeListener;

final class ListForwarder implements HistoryChangeListener
{
    ListForwarder(SpenCanvasView view)
    {
        owner = view;
    }

    @Override
    public final void a(boolean redo, boolean empty)
    {
        if (owner.listListener != null)
            owner.listListener.onAction();
    }

    private SpenCanvasView owner;
}
