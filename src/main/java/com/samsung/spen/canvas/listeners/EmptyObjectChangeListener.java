/*
 * Accepts object moves and changes as an ObjectChangeListener without acting on them; the
 * constructor ignores its view argument.
 */
package com.samsung.spen.canvas.listeners;

import unnamed.ObjectChangeListener;

final class EmptyObjectChangeListener implements ObjectChangeListener
{
    EmptyObjectChangeListener(SpenCanvasView view)
    {
    }

    @Override
    public final void onObjectMoved(float dx, float dy)
    {
    }

    @Override
    public final void onObjectChanged()
    {
    }
}
