/*
 * Passes the parent canvas's mode changes on to the view's current modeSink, after mapping the
 * mode through ObjectConverter.fontSize (for example 4 becomes 12). Nothing is sent when modeSink
 * is null.
 */
package com.samsung.spen.canvas.listeners;

import com.samsung.sdraw.ModeChangedListener;

final class ModeChangeAdapter
  implements ModeChangedListener
{
  private SpenCanvasView canvasView;

  ModeChangeAdapter(SpenCanvasView paramSpenCanvasView)
  {
    this.canvasView = paramSpenCanvasView;
  }

  @Override
  public final void onModeChanged(int paramInt)
  {
    if (this.canvasView.modeSink != null)
    {
      int i = ObjectConverter.fontSize(paramInt);
      this.canvasView.modeSink.onModeChanged(i);
    }
  }
}
