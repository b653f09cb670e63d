/*
 * Forwards the parent canvas's matrix change and reset events to the view's current penListener.
 * The field is read again on every event, so the view can swap it at any time.
 */
package com.samsung.spen.canvas.listeners;

import android.graphics.Matrix;

import com.samsung.sdraw.CanvasMatrixChangeListener;

final class CanvasMatrixAdapter
  implements CanvasMatrixChangeListener
{
  private SpenCanvasView canvasView;

  CanvasMatrixAdapter(SpenCanvasView paramSpenCanvasView)
  {
    this.canvasView = paramSpenCanvasView;
  }

  @Override
  public final void onMatrixChanged(Matrix paramMatrix)
  {
    // A null penListener drops the event instead of throwing.
    if (this.canvasView.penListener != null)
      this.canvasView.penListener.onMatrixChanged(paramMatrix);
  }

  @Override
  public final void onMatrixReset()
  {
    if (this.canvasView.penListener != null)
      this.canvasView.penListener.onMatrixReset();
  }
}
