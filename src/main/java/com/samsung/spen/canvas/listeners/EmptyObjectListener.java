/*
 * History listener that ignores every value change; it is SpenCanvasView's default until another
 * is set.
 */
package com.samsung.spen.canvas.listeners;

import unnamed.HistoryListener;

final class EmptyObjectListener
  implements HistoryListener
{
  EmptyObjectListener(SpenCanvasView paramSpenCanvasView)
  {
  }

  @Override
  public final void onValueChanged(int paramInt)
  {
  }
}
