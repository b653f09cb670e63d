/*
 * Implements CanvasMatrixListener with empty callbacks, so matrix changes and resets are accepted
 * and ignored; the view argument is not stored.
 */
package com.samsung.spen.canvas.listeners;

import android.graphics.Matrix;

import unnamed.CanvasMatrixListener;

final class CalendarViewSelectListener implements CanvasMatrixListener
{
    CalendarViewSelectListener(SpenCanvasView view)
    {
    }

    @Override
    public final void onMatrixChanged(Matrix matrix)
    {
    }

    @Override
    public final void onMatrixReset()
    {
    }
}
