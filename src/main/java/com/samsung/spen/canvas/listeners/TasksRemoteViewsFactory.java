/*
 * Implements ActionListener with an empty onAction, so reported actions have no effect; the view
 * argument is ignored.
 */
package com.samsung.spen.canvas.listeners;

import unnamed.ActionListener;

final class TasksRemoteViewsFactory implements ActionListener
{
    TasksRemoteViewsFactory(SpenCanvasView view)
    {
    }

    @Override
    public final void onAction()
    {
    }
}
