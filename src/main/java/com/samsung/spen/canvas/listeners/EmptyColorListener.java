/*
 * Implements every ColorListener callback as a no-op, covering color, style flags, alpha, text
 * style, font size and visibility, so reports are accepted but never acted on.
 */
package com.samsung.spen.canvas.listeners;

import unnamed.ColorListener;

final class EmptyColorListener implements ColorListener
{
    EmptyColorListener(SpenCanvasView view)
    {
    }

    @Override
    public final void onColorChanged(int color)
    {
    }

    @Override
    public final void onStyleFlagsChanged(int styleFlags)
    {
    }

    @Override
    public final void onAlphaChanged(int opacity)
    {
    }

    @Override
    public final void onTextStyleChanged(int textStyle)
    {
    }

    @Override
    public final void onFontSizeChanged(int fontSize)
    {
    }

    @Override
    public final void onVisibilityChanged(boolean visible)
    {
    }
}
